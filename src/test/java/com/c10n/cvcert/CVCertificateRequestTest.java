/*
 * Tests a CV certificate request through sign, encode, parse and verify. The first case adds an
 * outer authentication signature made by a second key and checks that each signature verifies
 * under its own key only. The second case alters the parsed request and expects the inner
 * signature to fail.
 */
package com.c10n.cvcert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.c10n.asn1.cvc.CVPublicKey;
import com.c10n.scalibur.SCalibur;

import java.security.KeyPair;
import java.security.SignatureException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CVCertificateRequestTest {

	@BeforeAll
	static void bouncyCastle() {
		// Runs once before the tests. ecKeyPair asks for provider "BC" by name, which fails unless
		// that provider is registered.
		SCalibur.initializeBouncyCastle();
	}

	@Test
	void requestWithOuterAuthenticationIsSignedEncodedParsedAndVerified() throws Exception {
		KeyPair terminal = CVCertificateTest.ecKeyPair(), previous = CVCertificateTest.ecKeyPair();
		CVCertificateRequest request = new CVCertificateRequest();
		request.setProfileIdentifier(0);
		request.setCVPublicKey(new CVPublicKey(terminal.getPublic(), "SHA256withECDSA", true));
		request.setHolderReference("DE", "TESTTERM", 2);
		request.sign(terminal.getPrivate(), "SHA256withECDSA");
		// The inner signature was already made with the request's own key. The outer one is made
		// with the previous key, after the authentication reference is set.
		request.setAuthenticationReference("DE", "TESTTERM", 1);
		request.signAuthentication(previous.getPrivate(), "SHA256withECDSA");

		CVCertificateRequest parsed = new CVCertificateRequest(request.getEncoded());

		// "DE", "TESTTERM", 2 comes back as DETESTTERM00002, with the sequence number padded to
		// five digits.
		assertEquals("DETESTTERM00002", parsed.getHolderReference());
		assertEquals("DETESTTERM00001", parsed.getAuthenticationReference());
		// The inner signature verifies with the public key carried in the request itself.
		parsed.verify(parsed.getCVPublicKey().getPublicKey(), "SHA256withECDSA");
		parsed.verifyAuthentication(previous.getPublic(), "SHA256withECDSA");
		// The outer signature must fail under the request's own key.
		assertThrows(SignatureException.class,
				() -> parsed.verifyAuthentication(terminal.getPublic(), "SHA256withECDSA"));
	}

	@Test
	void tamperedRequestFailsVerify() throws Exception {
		KeyPair terminal = CVCertificateTest.ecKeyPair();
		CVCertificateRequest request = new CVCertificateRequest();
		request.setProfileIdentifier(0);
		request.setCVPublicKey(new CVPublicKey(terminal.getPublic(), "SHA256withECDSA", true));
		request.setHolderReference("DE", "TESTTERM", 2);
		request.sign(terminal.getPrivate(), "SHA256withECDSA");

		CVCertificateRequest parsed = new CVCertificateRequest(request.getEncoded());
		// Changing the holder reference after parsing changes what the inner signature covered, so
		// verify must throw.
		parsed.setHolderReference("DE", "TESTTERM", 3);
		assertThrows(SignatureException.class, () -> parsed.verify(terminal.getPublic(), "SHA256withECDSA"));
	}
}
