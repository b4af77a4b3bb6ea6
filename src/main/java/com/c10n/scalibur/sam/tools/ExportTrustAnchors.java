package com.c10n.scalibur.sam.tools;

import com.c10n.asn1.ASN1Exception;
import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.sam.card.GleuluidCard;
import com.c10n.scalibur.tki.AbstractTerminalKey;
import com.c10n.scalibur.tki.TkiException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Tiny helper application to read and export the current trust anchor
 * certificates from the card. The files will be stored in the current working
 * directory, named by a unique identifier and the file extension ".cvcert".<br>
 * call:<br>
 * ExportTrustAnchors cardTerminalIndex userPin directory <br>
 */
public class ExportTrustAnchors {

	/**
	 * Tiny helper application to read and export the current trust anchor
	 *         certificates from the card. The files will be stored in the
	 *         current working directory, named by a unique identifier and the
	 *         file extension ".cvcert".<br>
	 * call:<br>
	 * ExportTrustAnchors cardTerminalIndex userPin directory <br>
	 *
	 * @param args command line parameters
	 *		args[0]: card terminal index (start with 0)<br>
	 *		args[1]: user PIN<br>
	 */
	public static void main(String[] args) {
		SCalibur.initializeBouncyCastle();

		// Exactly two arguments are accepted: index and user PIN.
		if (2 != args.length) {
			System.err.println("Wrong number of Parameters.");
			System.err.println("please call:");
			System.err.println("	ExportTrustAnchors cardTerminalIndex userPin directory");
			System.err.println("    Warning! Files in directory might be overwritten without prompt!");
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
			System.err.println("unable to list CardTerminals:" + e);
			System.exit(-1);
		}

		// check card slot idx
		final int noOfCardSlots = tl.size();
		// Accepts 0 to size-1; with three readers, only 0, 1 or 2 pass.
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

		/*
		 * reading certificates and exporting to file
		 */
		// Create pin handler
		final PinCallback userPinCallback = new PinCallback() {
			public PinValue getPin() throws SCaliburException {
				// Builds a new PinValue from args[1] on every request, so each caller gets its own
				// object to close.
				return new PinValue(args[1].toCharArray());
			}
		};

		try {
			final GleuluidCard samCard = new GleuluidCard(slot);

			/*
			 * reading and exporting the trust anchors
			 */
			for (CVCertificate certificate : samCard.getTrustAnchors().getCertificates(userPinCallback)) {
				try {
					// The name is the key identifier plus ".cvcert" in the working directory, so
					// anchors sharing an identifier overwrite each other and the last one read is
					// kept.
					final String filename = AbstractTerminalKey.getKeyIdentifier(certificate) + ".cvcert";
					// FileOutputStream truncates any existing file of that name without prompting.
					try (final FileOutputStream out = new FileOutputStream(filename)){
						out.write(certificate.getEncoded());
					} catch (IOException | ASN1Exception e) {
						System.err.println("unable to encode and save certificate!");
					}
				} catch (TkiException e) {
					System.err.println("unable to encode and save certificate!");
				}
			}
		} catch (ChannelException e) {
			// Only a channel failure exits with -1; skipped anchors still leave a normal exit
			// status.
			System.err.println("reading status failed: " + e);
			System.exit(-1);
		}
	}

}
