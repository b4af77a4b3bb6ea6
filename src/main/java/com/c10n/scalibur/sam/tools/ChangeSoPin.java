package com.c10n.scalibur.sam.tools;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.pin.PinPairCallback;
import com.c10n.scalibur.card.pin.PinPairCallback.PinPair;
import com.c10n.scalibur.sam.card.GleuluidCard;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Tiny helper application to change the SO-PIN.<br>
 * call:<br>
 * ChangeSoPin cardTerminalIndex oldPin newPin <br>
 */
public class ChangeSoPin {

	/**
	 * Command line tool to change the SO-PIN.<br>
	 * call:<br>
	 * ChangeSoPin cardTerminalIndex oldPin newPin <br>
	 *
	 * @param args command line parameters
	 *		args[0]: card terminal index (start with 0)<br>
	 *		args[1]: old SO PIN<br>
	 *		args[2]: new SO PIN<br>
	 */
	public static void main(String[] args) {
		SCalibur.initializeBouncyCastle();

		// Exactly three arguments are required: index, old SO PIN and new SO PIN.
		if (3 != args.length) {
			System.err.println("Wrong number of Parameters.");
			System.err.println("please call:");
			System.err.println("	ChangeSoPin cardTerminalIndex oldPin newPin");
			System.exit(-1);
		}

		// A non-numeric index throws NumberFormatException, which is not caught here.
		final int cardSlotIdx = Integer.parseInt(args[0]);

		/*
		 * preparation
		 */

		// list available card slots
		final TerminalFactory tf = SCalibur.getTerminalFactory();
		List<CardTerminal> tl = null;
		try {
			tl = tf.terminals().list();
		} catch (CardException e) {
			System.err.println("unable to list CardTerminals: " + e);
			System.exit(-1);
		}

		// check card slot idx
		final int noOfCardSlots = tl.size();
		// Accepts 0 to size-1; with no readers attached, every index is rejected.
		if (0 > cardSlotIdx || cardSlotIdx >= noOfCardSlots) {
			System.err.println(args[0] + " (" + cardSlotIdx + ") is no valid index of CardTerminal.");
			System.err.println(" 0<= first parameter <" + noOfCardSlots + ".");
			System.exit(-1);
		}

		// select card slot
		final CardTerminal slot = tl.get(cardSlotIdx);

		// check for SAM card
		if (!GleuluidCard.isCompatibleCardContainedInReader(slot)) {
			System.err.println(slot + " does not contain a supported SAM Card.");
			System.exit(-1);
		}

		// instantiate SAM card
		GleuluidCard samCard = null;
		// The card is opened before the PINs are wrapped, so a channel failure exits before any
		// PinPair exists.
		try {
			samCard = new GleuluidCard(slot);
		} catch (ChannelException e) {
			System.err.println("can not instantiate SAM Card");
			System.exit(-1);
		}

		// Old and new PIN are passed in argument order, and the pair is closed when the block
		// ends.
		try (final PinPair pins = new PinPair(args[1].toCharArray(), args[2].toCharArray())) {

			/*
			 * changing pin
			 */
			final PinPairCallback pinPair = new PinPairCallback() {
				public PinPair getPinPair() throws SCaliburException {
					// Hands out the shared pins object itself, which the enclosing try closes once
					// change returns.
					return pins;
				}
			};
			
			samCard.getSoPin().getChanger().change(pinPair);
		} catch (SCaliburException e) {
			System.err.println("Pin change failed: " + e);
			System.exit(-1);
		}
		// Reached only after change returns normally, since every caught failure exits with -1.
		System.out.println("pin change succesful.");

	}

}
