/*
 * Command-line tool that prints the state of a SAM card in a chosen reader. It prints the serial,
 * then the algorithm, key identifier, public key and certificate for the EID and ICAO key slots,
 * and finally the certificates and trust anchors stored on the card. Reader index and card
 * compatibility are checked as in the other tools. Only the two certificate lists are read with
 * the user PIN callback, while the slot details come from the loaded card object without it. A
 * channel failure at any step prints to standard error and exits with status -1, after whatever
 * was already printed.
 */
package com.c10n.scalibur.sam.tools;

import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.sam.card.GleuluidCard;
import com.c10n.scalibur.sam.card.kobj.GleuluidKeyObject;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class ReadStatus {

	public static void main(String[] args) {
		SCalibur.initializeBouncyCastle();

		// Two arguments: reader index and user PIN.
		if (2 != args.length) {
			System.err.println("Wrong number of Parameters.");
			System.err.println("please call:");
			System.err.println("	ReadStatus cardTerminalIndex userPin");
			System.exit(-1);
		}

		int cardReaderIndex = Integer.parseInt(args[0]);
		TerminalFactory tf = SCalibur.getTerminalFactory();

		List<CardTerminal> terminals = null;
		try {
			terminals = tf.terminals().list();
		} catch (CardException e) {
			System.err.println("unable to list CardTerminals: " + e);
			System.exit(-1);
		}

		int terminalCount = terminals.size();

		// Valid indexes are 0 to terminalCount - 1; any other value exits before the card is
		// touched.
		if (0 > cardReaderIndex || cardReaderIndex >= terminalCount) {
			System.err
					.println(args[0] + " (" + cardReaderIndex + ") is no valid index of CardTerminal.");
			System.err.println(" 0<= first parameter <" + terminalCount + ".");
			System.exit(-1);
		}

		CardTerminal card = terminals.get(cardReaderIndex);

		if (!GleuluidCard.isCompatibleCardContainedInReader(card)) {
			System.err
					.println(card + " does not contain a supported SAM Card.");
			System.exit(-1);
		}

		try {
			// Each call to getPin builds a fresh PinValue from args[1], and none of these
			// instances is closed here.
			PinCallback pinCallback = new PinCallback() {
				@Override
				public PinValue getPin() throws SCaliburException {
					return new PinValue(args[1].toCharArray());
				}
			};

			GleuluidCard gleuluidCard = new GleuluidCard(card);
			gleuluidCard.loadConfigData();

			System.out.println("Serial: " + gleuluidCard.getSerial());

			GleuluidKeyObject eidKeySlot = gleuluidCard.getEIDKeySlot();
			System.out.println();
			System.out.println("EID TA KeyPair:");
			// Each value is printed through string concatenation, so its toString form appears,
			// including "null" for a missing value.
			System.out.println("Algorithm: " + eidKeySlot.getAlgorithm());
			System.out.println("Key Identifier: " +
				eidKeySlot.getKeyIdentifier());
			System.out.println("PublicKey: " + eidKeySlot.getPublicKey());
			System.out.println("CVCertificate: " +
				eidKeySlot.getCvCertificate());

			GleuluidKeyObject icaoKeySlot = gleuluidCard.getICAOKeySlot();
			System.out.println();
			System.out.println("ICAO TA KeyPair:");
			System.out.println("Algorithm: " + icaoKeySlot.getAlgorithm());
			System.out.println("Key Identifier: " +
				icaoKeySlot.getKeyIdentifier());
			System.out.println("PublicKey: " + icaoKeySlot.getPublicKey());
			System.out.println("CVCertificate: " +
				icaoKeySlot.getCvCertificate());

			// The same callback serves both certificate lists, so the PIN may be requested more
			// than once.
			List<CVCertificate> certificates = gleuluidCard.getCertificates()
				.getCertificates(pinCallback);
			System.out.println("Certificates on card:");
			// An empty list prints only its heading line.
			for (CVCertificate cv : certificates) {
				System.out.println(cv);
			}

			List<CVCertificate> trustAnchors = gleuluidCard.getTrustAnchors()
				.getCertificates(pinCallback);
			System.out.println("Trust anchors on card:");
			for (CVCertificate cv : trustAnchors) {
				System.out.println(cv);
			}

		} catch (ChannelException e) {
			System.err.println("reading status failed: " + e);
			System.exit(-1);
		}
	}
}
