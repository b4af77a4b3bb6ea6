package com.c10n.scalibur.sam.tools;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.card.pin.PinCallback.PinValue;
import com.c10n.scalibur.sam.card.GleuluidCard;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Tiny helper application to delete all trust anchor certificates from the SAM
 * card in a specified card slot.<br>
 * call:<br>
 * DeleteTrustAnchors cardTerminalIndex soPin <br>
 */
public class DeleteTrustAnchors {
	/**
	 * Command line tool to delete all trust anchor certificates from the SAM
	 *         card in a specified card slot.<br>
	 * call:<br>
	 * DeleteTrustAnchors cardTerminalIndex soPin <br>
	 *
	 * @param args command line parameters
	 *		args[0]: card terminal index (start with 0)<br>
	 *		args[1]: SO PIN<br>
	 */
	public static void main(String[] args) {
		SCalibur.initializeBouncyCastle();

		// Exactly two arguments are required: index and SO PIN.
		if (2 != args.length) {
			System.err.println("Wrong number of Parameters.");
			System.err.println("please call:");
			System.err.println("	DeleteTrustAnchors cardTerminalIndex soPin");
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
		// Accepts 0 to size-1; with two readers, only 0 or 1 pass.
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

		// Only the SO PIN is needed to delete trust anchors, and it is closed when the block ends.
		try (final PinValue soPin = new PinValue(args[1].toCharArray())){

			/*
			 * preparing PIN
			 */
			final PinCallback soPinCallback = new PinCallback() {
				public PinValue getPin() throws SCaliburException {
					// Each call gets a new PinValue, so closing the result leaves soPin itself
					// open.
					return new PinValue(soPin.getValue());
				}
			};

			/*
			 * deleting certificates
			 */
			final GleuluidCard samCard = new GleuluidCard(slot);
			// Clears the trust anchor store from getTrustAnchors(), not the other certificates,
			// and prints nothing on success.
			samCard.getTrustAnchors().deleteAllCertificate(soPinCallback);
		} catch (ChannelException e) {
			System.err.println("adding DV certificate failed: " + e);
			System.exit(-1);
		}

	}

}
