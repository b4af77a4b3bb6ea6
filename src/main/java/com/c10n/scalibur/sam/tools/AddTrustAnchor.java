package com.c10n.scalibur.sam.tools;

import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.card.pin.PinCallback.PinValue;
import com.c10n.scalibur.sam.card.GleuluidCard;
import com.c10n.utilities.file.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Tiny helper application to add a new trust anchor certificate to the SAM card
 * in a specified card slot.<br>
 * call:<br>
 * AddTrustAnchor cardTerminalIndex userPin soPin cvCertificate <br>
 */
public class AddTrustAnchor {
	/**
	 * Command line tool to add a new trust anchor certificate to the SAM card in
	 *         a specified card slot.<br>
	 * call:<br>
	 * AddTrustAnchor cardTerminalIndex userPin soPin cvCertificate <br>
	 *
	 * @param args command line parameters
	 *		args[0]: card terminal index (start with 0)<br>
	 *		args[1]: user PIN<br>
	 *		args[2]: SO PIN<br>
	 *		args[3]: filename/-path of certificate<br>
	 */
	public static void main(final String[] args) {
		// BouncyCastle is initialized first, before any certificate file is read or any card is
		// touched.
		SCalibur.initializeBouncyCastle();

		// Exactly four arguments are required; any other count prints usage and exits with status
		// -1.
		if (4 != args.length) {
			System.err.println("Wrong number of Parameters.");
			System.err.println("please call:");
			System.err.println("	AddTrustAnchor cardTerminalIndex userPin soPin CVCertificateFile");
			System.exit(-1);
		}

		// A non-numeric index makes parseInt throw NumberFormatException, which is not caught
		// here.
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
		// Valid indices run from 0 to size-1, so two readers allow 0 or 1, and with no readers
		// every index is rejected.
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

		final File slotFile = new File(args[3]);
		if (!slotFile.exists()) {
			System.err.println("file " + args[3] + " does not exit.");
			System.exit(-1);
		}

		CVCertificate trustAnchor = null;
		try {
			trustAnchor = FileHelper.readEncodedStream(slotFile, CVCertificate.class);
		} catch (IOException e) {
			System.err.println("file " + args[3] + " does not contain a CVCertificate.");
			System.exit(-1);
		}

		// Both PINs live in try-with-resources, so they are closed whether the add succeeds or
		// throws.
		try (final PinValue userPin = new PinValue(args[1].toCharArray())) {
			try(final PinValue soPin = new PinValue(args[2].toCharArray())){

			/*
			 * adding certificate
			 */

			final PinCallback userPinCallback = new PinCallback() {
				// Returns a new PinValue rather than userPin itself, so a caller closing the
				// result does not close userPin.
				public PinValue getPin() throws SCaliburException {
					return new PinValue(userPin.getValue());
				}
			};
			final PinCallback soPinCallback = new PinCallback() {
				public PinValue getPin() throws SCaliburException {
					return new PinValue(soPin.getValue());
				}
			};

			final GleuluidCard samCard = new GleuluidCard(slot);
			// Adding a trust anchor takes both callbacks, user PIN first and SO PIN second.
			samCard.getTrustAnchors().addCertificate(userPinCallback, soPinCallback, trustAnchor);
			}
		} catch (ChannelException e) {
			System.err.println("adding trust anchor failed: " + e);
			System.exit(-1);
		}

	}

}
