/*
 * Shows a modal Swing dialog with a label and a password field, and returns the characters typed.
 * The shorter overloads fill in defaults and end in the five-argument form: no parent, the look
 * and feel's input dialog title for the parent's locale or the default locale, a question message
 * type and no icon. The call blocks until the dialog closes, and throws HeadlessException where no
 * display is available.
 */
package com.c10n.scalibur;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

/**
 * Helper class.
 */
public class UIHelper {

    public static char[] showPasswordDialog(String message)
            throws HeadlessException {
        return showPasswordDialog(null, message);
    }

    public static char[] showPasswordDialog(Component component, String message)
            throws HeadlessException {
        return showPasswordDialog(
                component,
                message,
                UIManager.getString(
                        "OptionPane.inputDialogTitle",
                        (null == component ? Locale.getDefault() : component
                                .getLocale())), JOptionPane.QUESTION_MESSAGE);
    }

    public static char[] showPasswordDialog(Component component, String message,
                                            String title, int messageType) throws HeadlessException {
        return showPasswordDialog(component, message, title, messageType, null);
    }

    public static char[] showPasswordDialog(Component component, String message,
                                            String title, int messageType, Icon icon)
            throws HeadlessException {

        JLabel label = new JLabel(message);
        // The field is 20 columns wide; setLabelFor ties the label to it for accessibility.
        JPasswordField passwordArea = new JPasswordField(20);
        label.setLabelFor(passwordArea);

        JComponent messageComponent = Box.createHorizontalBox();
        messageComponent.add(label);
        messageComponent.add(passwordArea);

        // With null options and a null initial value, the pane shows the standard OK and Cancel
        // buttons.
        JOptionPane pane = new JOptionPane(messageComponent, messageType,
                JOptionPane.OK_CANCEL_OPTION, icon, null, null);

        JDialog dialog = pane.createDialog(component, title);

        // JOptionPane focuses its initial button when the dialog gains the focus; the field follows.
        dialog.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                passwordArea.requestFocusInWindow();
            }
        });
        // Blocks here until the user closes the dialog, because dialogs from createDialog are
        // modal.
        dialog.setVisible(true);
        dialog.dispose();

        // Only the OK button yields the password; Cancel or closing the window returns null.
        // getPassword hands back a new array, which the caller can clear after use.
        if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
            return passwordArea.getPassword();
        }
        return null;
    }
}
