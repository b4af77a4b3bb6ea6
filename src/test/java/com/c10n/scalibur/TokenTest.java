package com.c10n.scalibur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c10n.scalibur.profile.AidCardPath;
import com.c10n.scalibur.profile.EidProfileTest;
import com.c10n.scalibur.profile.IsoPin;

import java.io.File;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

import stubs.EidCard;

/**
 * The PKCS#15 application of the stand-in card: keys, certificates and PINs, signing after the PIN.
 */
class TokenTest extends EidCardFixture {

	/**
	 * Signed in two tests and verified against the certificate's public key.
	 */
	static final byte[] DATA = "to be signed".getBytes();

	@Test
	void tokenListsItsObjectsAndSignsAfterThePin() throws Exception {
		Token token = new Token(new ReaderChannel(card));

		PrivateKeyInfo key = token.getPrivateKeyInfos().get(0);
		assertEquals(1, token.getCertificateInfos().size());
		AuthenticationInfo pin = key.getAuthenticationInfo();
		assertEquals(EidCard.TOKEN_PIN, pin.getAuthId());
		X509Certificate certificate = key.getCertificateInfo().getCertificate();
		assertTrue(certificate.getSubjectX500Principal().getName().contains("Stand-in Token"));

		// The PIN has to be verified before sign is called, as the next test shows by leaving it
		// out.
		pin.verify("1234".toCharArray());
		byte[] signature = key.sign(DATA, "SHA-256");

		// The signature over DATA is checked with the JDK's own verifier.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(certificate.getPublicKey());
		verifier.update(DATA);
		assertTrue(verifier.verify(signature));
	}

	@Test
	void wrongPinIsRefusedAndSigningNeedsThePin() throws Exception {
		Token token = new Token(new ReaderChannel(card));
		AuthenticationInfo pin = token.getAuthenticationInfos().get(0);

		// a PIN longer than its stored length never reaches the card
		assertThrows(PKCS15Exception.class, () -> pin.verify("123456789".toCharArray()));
		// 63C2 means a wrong PIN with 2 retries left, one fewer than before this wrong entry.
		ApduException wrong = assertThrows(ApduException.class, () -> pin.verify("9999".toCharArray()));
		assertEquals(0x63C2, wrong.getResponse().getSW());
		EidProfileTest.Context ctx = new EidProfileTest.Context(card);
		// The token PIN is addressed directly as an ISO PIN in the application with this AID, to
		// read its retry counter.
		IsoPin isoPin = new IsoPin(ctx, new AidCardPath(ctx, "A000000063504B43532D3135"), false, EidCard.TOKEN_PIN, 4, 8,
				(byte) 0xFF);
		assertEquals(2, isoPin.readRetryCounter());
		// Reading it a second time still gives 2, so reading the counter does not use up a try.
		assertEquals(2, isoPin.readRetryCounter());
		ApduException denied = assertThrows(ApduException.class,
				() -> token.getPrivateKeyInfos().get(0).sign(DATA, "SHA-256"));
		// The PIN was never verified in this test, so the card refuses signing with 6982.
		assertEquals(0x6982, denied.getResponse().getSW());
	}

	@Test
	void apduTraceLeavesThePinOut() throws Exception {
		// The trace file lies in the working directory; it is deleted in finally so each run
		// starts without it.
		File trace = new File("apdu_test.txt");
		try {
			ChannelWrapper wrapper = new ChannelWrapper(card.getBasicChannel());
			new Token(wrapper).getAuthenticationInfos().get(0).verify("1234".toCharArray());
			// The wrapper is closed before reading, so the trace has been written by then.
			wrapper.close();

			String written = Files.readString(trace.toPath());
			// 00 20 00 01 is the VERIFY header for reference 01, so the PIN command must be in the
			// trace.
			assertTrue(written.contains("SEND(\"00\\x20\\x00\\x01\");"), written);
			// 31 32 33 34 are the bytes of "1234"; they must not show up in the trace.
			assertFalse(written.contains("31\\x32\\x33\\x34"), written);
		} finally {
			trace.delete();
		}
	}
}
