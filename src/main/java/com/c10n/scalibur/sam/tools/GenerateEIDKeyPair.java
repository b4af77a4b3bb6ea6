/*
 * Command-line tool that generates a key pair in the EID key slot of a SAM card in a chosen
 * reader. It checks the argument count, uses the first argument as an index into the reader list
 * and confirms that reader holds a compatible card. It then validates the algorithm, builds a
 * parameter spec for it and asks the slot's generator to create the key under the SO PIN. Each
 * failed check prints to standard error and exits with status -1 before any key is generated.
 */
package com.c10n.scalibur.sam.tools;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.card.pin.PinCallback.PinValue;
import com.c10n.scalibur.sam.card.GleuluidCard;
import com.c10n.scalibur.sam.card.kobj.GleuluidKeyObject;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class GenerateEIDKeyPair {

	public static void main(String[] args) {
		SCalibur.initializeBouncyCastle();

		// Exactly four arguments are accepted: reader index, SO PIN, algorithm, and its
		// specification (a key size for RSA or a curve name for EC).
		if (4 != args.length) {
			System.err.println("Wrong number of Parameters.");
			System.err.println("please call:");
			System.err
					.println("	GenerateEIDKeyPair cardTerminalIndex soPin algorithm specification");
			System.err
					.println("		with specification = keysize, if algorithm == RSA or");
			System.err
					.println("		with specification = curvename, if algorithm == EC.");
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

		// System.exit does not return, so terminals is non-null from here on.
		int terminalCount = terminals.size();

		// Valid indexes run from 0 to terminalCount - 1; with two readers, 0 and 1 pass while -1
		// and 2 are rejected.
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

		String algorithm = args[2];
		// Only the exact, case-sensitive strings RSA and EC pass, so the switch below always
		// assigns spec.
		if (!algorithm.equals("RSA") && !algorithm.equals("EC")) {
			System.err
					.println(algorithm + " is not supported. must be either EC or RSA.");
			System.exit(-1);
		}

		AlgorithmParameterSpec spec = null;
		switch (algorithm) {
		case "RSA":
			// For RSA, args[3] is the modulus size in bits and the public exponent is F4 (65537);
			// for EC, args[3] is passed as the curve name unchanged.
			spec = new RSAKeyGenParameterSpec(Integer.parseInt(args[3]),
				RSAKeyGenParameterSpec.F4);
			break;
		case "EC":
			spec = new ECGenParameterSpec(args[3]);
			break;
		}

				// The PIN value is closed when the try block exits, whether generation succeeds or
				// fails.
				try (final PinValue soPinValue = new PinValue(args[1]
							.toCharArray());) {

			// The callback returns that same instance each time the SO PIN is requested.
			PinCallback soPinCallback = new PinCallback() {
				@Override
				public PinValue getPin() throws SCaliburException {
					return soPinValue;
				}
			};

			GleuluidCard gleuluidCard = new GleuluidCard(card);
			gleuluidCard.loadConfigData();

			GleuluidKeyObject eidKeySlot = gleuluidCard.getEIDKeySlot();
			// The generator receives the SO PIN through the callback rather than directly,
			// together with the algorithm string and the spec built above.
			eidKeySlot.getGenerator().generate(soPinCallback, algorithm, spec);

		} catch (ChannelException e) {
			System.err.println("Key creation failed: " + e);
			System.exit(-1);
		}
	}
}
