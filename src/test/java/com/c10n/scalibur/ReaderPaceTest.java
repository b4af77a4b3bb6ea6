package com.c10n.scalibur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c10n.scalibur.profile.AidCardPath;
import com.c10n.scalibur.profile.EidProfileTest;
import com.c10n.scalibur.profile.PacePin;
import com.c10n.scalibur.profile.SpeIsoPin;
import com.c10n.scalibur.profile.SpePacePin;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;

import org.junit.jupiter.api.Test;

import stubs.EidCard;
import stubs.PinpadReader;

/**
 * The stand-in pinpad reader in front of the stand-in eID card: PACE in the reader, PINs typed on
 * its keypad.
 */
class ReaderPaceTest extends EidCardFixture {

	/**
	 * The keypad values are passed in the order the tests use them, one per PIN entry.
	 */
	Card pinpad(String... keypad) throws Exception {
		return PinpadReader.terminal(reader(), keypad).connect("*");
	}

	@Test
	void eacWithReaderPaceAndThePinOnThePinpad() throws Exception {
		CardTerminal pinpad = PinpadReader.terminal(reader(), PIN);
		assertTrue(ReaderPACE.isReaderSupported(pinpad));
		// The plain reader in front of the same card must not report reader PACE support.
		assertFalse(ReaderPACE.isReaderSupported(reader()));

		ECard ecard = terminal(dir.toFile(), pinpad.connect("*"));
		// The PIN is null because it is typed on the pinpad, not given by the caller.
		ecard.setPACECredentials(PacePinType.PIN, null);
		// DG4 is bit 7 + 4, that is 0x800.
		ecard.generalAuthenticate(1L << (7 + 4));

		assertInstanceOf(ReaderPACE.class, ecard.getPACE());
		assertEquals("ERIKA", ecard.readStringDG(4));
	}

	@Test
	void wrongPinOnThePinpad() throws Exception {
		ECard ecard = terminal(dir.toFile(), pinpad("000000"));
		ecard.setPACECredentials(PacePinType.PIN, null);

		// With one wrong PIN, 2 retries are left.
		assertEquals(2, assertThrows(WrongPinException.class, () -> ecard.generalAuthenticate(0)).getRetries());
	}

	@Test
	void pacePinIsChangedOnThePinpad() throws Exception {
		// The pinpad is given the current PIN first and the new one second, for the change.
		EidProfileTest.Context ctx = new EidProfileTest.Context(pinpad(PIN, "654321"));
		new SpePacePin(ctx, () -> {
		}, PacePinType.PIN, 6, 6).getSpe().change();

		// The new PIN is checked over the plain card, without the pinpad, so the change must have
		// reached the card.
		new PacePin(new EidProfileTest.Context(card), () -> {
		}, PacePinType.PIN, 6, 6).verify("654321".toCharArray());
	}

	@Test
	void isoPinIsVerifiedOnThePinpad() throws Exception {
		// The first entry, 9999, is wrong and the second, 1234, is the token PIN.
		Card pinpad = pinpad("9999", "1234");
		EidProfileTest.Context ctx = new EidProfileTest.Context(pinpad);
		SpeIsoPin pin = new SpeIsoPin(ctx, new AidCardPath(ctx, "A000000063504B43532D3135"), false, EidCard.TOKEN_PIN,
				4, 8, (byte) 0xFF) {
		};

		// The first verify uses up the wrong entry and leaves 2 retries; the second one uses the
		// right entry.
		assertEquals(2, assertThrows(WrongPinException.class, () -> pin.getSpe().verify()).getRetries());
		pin.getSpe().verify();
		// Signing works only because the PIN was verified on the same card just before.
		new Token(new ReaderChannel(pinpad)).getPrivateKeyInfos().get(0).sign(new byte[] { 1 }, "SHA-256");
	}
}
