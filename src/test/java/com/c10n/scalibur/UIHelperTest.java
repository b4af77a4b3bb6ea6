/*
 * Opens UIHelper's password dialog on a separate thread and answers it as a user would, either by
 * typing the password and Enter through a Robot or by setting the field and clicking a button on
 * the event dispatch thread. answer waits for the dialog to be showing before acting and then for
 * the dialog's result. One test expects the typed characters back, the other expects null after
 * Cancel.
 */
package com.c10n.scalibur;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

/**
 * The password dialog on a display (Xvfb where there is no screen): typed in, then Enter or Cancel.
 */
class UIHelperTest {

	/**
	 * Searches depth first through nested containers; when text is given the match is cast to
	 * JButton, so text may only be used to look for buttons.
	 */
	static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (null == text || text.equals(((JButton) component).getText()))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (null != found) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens the dialog; a user types the password on the keyboard at once and presses Enter, or clicks the button. */
	static char[] answer(String password, String button) throws Exception {
		// The dialog runs on a common pool thread, since it waits for an answer and would block
		// this one.
		CompletableFuture<char[]> result = CompletableFuture.supplyAsync(() -> UIHelper.showPasswordDialog("PIN:"));
		JDialog dialog = null;
		// Polls every 50 ms, at most 200 times (10 seconds), for a JDialog that is showing.
		for (int i = 0; i < 200 && null == dialog; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					dialog = (JDialog) window;
				}
			}
		}
		JDialog shown = dialog;
		if (null == button) {
			Robot robot = new Robot();
			robot.setAutoDelay(20);
			// The keys go to whatever window has focus, so typing waits up to 10 seconds for the
			// dialog to get it.
			for (int i = 0; i < 200 && !shown.isFocused(); i++) {
				Thread.sleep(50);
			}
			for (char key : (password + "\n").toCharArray()) {
				// The extended key code maps each character, including the newline that presses
				// Enter, to a key the Robot can press.
				int code = KeyEvent.getExtendedKeyCodeForChar(key);
				robot.keyPress(code);
				robot.keyRelease(code);
			}
		} else {
			// Swing components are changed and clicked on the event dispatch thread; the button is
			// found by the look and feel's label for "OptionPane.<button>ButtonText".
			SwingUtilities.invokeAndWait(() -> {
				find(shown, JPasswordField.class, null).setText(password);
				find(shown, JButton.class, UIManager.getString("OptionPane." + button + "ButtonText")).doClick();
			});
		}
		// The dialog's result is waited for at most 20 seconds.
		return result.get(20, TimeUnit.SECONDS);
	}

	@Test
	void typedPasswordComesBack() throws Exception {
		assertArrayEquals("4711".toCharArray(), answer("4711", null));
	}

	@Test
	void canceledDialogGivesNull() throws Exception {
		assertNull(answer("123456", "cancel"));
	}
}
