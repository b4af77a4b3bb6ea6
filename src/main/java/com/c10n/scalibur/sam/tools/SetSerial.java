/*
 * Command-line tool that writes a new serial number into a SAM card's configuration under the SO
 * PIN. After checking the reader index and card, it loads the card's configuration, replaces the
 * private serial field of the card object and saves the configuration back. Any caught failure in
 * loading, setting the field or saving prints to standard error and exits with status -1.
 */
package com.c10n.scalibur.sam.tools;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.sam.card.GleuluidCard;

import java.lang.reflect.Field;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class SetSerial {

	public static void main(String[] args) {
		SCalibur.initializeBouncyCastle();

		// Three arguments: reader index, SO PIN and the new serial.
		if (3 != args.length) {
			System.err.println("Wrong number of Parameters.");
			System.err.println("please call:");
			System.err.println("	SetSerial cardTerminalIndex soPin serial");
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

		// The index must lie in 0 to terminalCount - 1; with two readers, 2 is rejected.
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

		// The serial is parsed before the card is opened, so a non-numeric value ends the tool
		// with a NumberFormatException before anything is written.
		int serial = Integer.parseInt(args[2]);

		try {
			// Each PIN request receives a new PinValue built from args[1].
			PinCallback soPinCallback = new PinCallback() {
				@Override
				public PinValue getPin() throws SCaliburException {
					return new PinValue(args[1].toCharArray());
				}
			};

			GleuluidCard gleuluidCard = new GleuluidCard(card);
			// Loading first means the object holds the card's current configuration, with only the
			// serial replaced before saving.
			gleuluidCard.loadConfigData();

			// the serial has no setter, so it is written via reflection
			Field serialField = GleuluidCard.class.getDeclaredField("serial");
			serialField.setAccessible(true);
			// Field.set unboxes the Integer for a primitive field; an incompatible field type
			// raises IllegalArgumentException, which the handler below reports.
			serialField.set(gleuluidCard, serial);

			// The SO PIN callback is used only at this save step.
			gleuluidCard.saveConfigData(soPinCallback);

		} catch (ChannelException | IllegalArgumentException |
                IllegalAccessException | NoSuchFieldException |
                SecurityException e) {
			System.err.println("setting serial failed: " + e);
			System.exit(-1);
		}
	}
}
