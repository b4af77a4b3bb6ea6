/*
 * Tests CV certificates. certificate() builds one with fixed references, template and validity,
 * then signs it. The tests parse its encoding, compare the fields and verify the signature with EC
 * and RSA keys. ecKeyPair and certificate are public static, so the request test reuses them. The
 * tampering case expects a SignatureException for a changed field and for a wrong issuer key.
 */
package com.c10n.cvcert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c10n.asn1.cvc.AuthorizationTemplate;
import com.c10n.asn1.cvc.CVPublicKey;
import com.c10n.scalibur.SCalibur;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class CVCertificateTest {

	@BeforeAll
	static void bouncyCastle() {
		SCalibur.initializeBouncyCastle();
	}

	public static KeyPair ecKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
		generator.initialize(new ECGenParameterSpec("brainpoolP256r1"));
		return generator.generateKeyPair();
	}

	/**
	 * A certificate of the subject key, signed by the issuer key.
	 */
	public static CVCertificate certificate(KeyPair subject, String algorithm, KeyPair issuer) throws Exception {
		CVCertificate cert = new CVCertificate();
		cert.setProfileIdentifier(0);
		// The tests expect these references back as DETESTCVCA00001 and DETESTDV00042, with the
		// number padded to five digits.
		cert.setAuthorityReference("DE", "TESTCVCA", 1);
		cert.setCVPublicKey(new CVPublicKey(subject.getPublic(), algorithm, true));
		cert.setHolderReference("DE", "TESTDV", 42);
		cert.setHolderAuthTempl(new AuthorizationTemplate(AuthorizationTemplate.id_AT,
				AuthorizationTemplate.Role.DVDomestic, 0x3C1FF5FFF7L));
		cert.setEffectiveDate(new Date());
		// Expires 90 days from now, at 86400000 ms a day.
		cert.setExpirationDate(new Date(System.currentTimeMillis() + 86400000L * 90));
		cert.sign(issuer.getPrivate(), algorithm);
		return cert;
	}

	@Test
	void ecCertificateIsSignedEncodedParsedAndVerified() throws Exception {
		KeyPair issuer = ecKeyPair();
		CVCertificate cert = certificate(ecKeyPair(), "SHA256withECDSA", issuer);

		CVCertificate parsed = SCalibur.loadCertificate(new ByteArrayInputStream(cert.getEncoded()));

		assertEquals("DETESTDV00042", parsed.getHolderReference());
		assertEquals("DETESTCVCA00001", parsed.getAuthorityReference());
		// getChatBits must return the same value that was given to the authorization template.
		assertEquals(0x3C1FF5FFF7L, SCalibur.getChatBits(parsed));
		// dates are whole days in UTC: midnight, a multiple of a day since the epoch
		assertEquals(0, parsed.getEffectiveDate().getTime() % 86400000L);
		// The key OID is derived from the algorithm name given to CVPublicKey.
		assertEquals(CVPublicKey.id_TA + ".2.3", parsed.getCVPublicKey().objectIdentifier.toString());
		// Parsing and re-encoding must give the signed bytes back unchanged.
		assertArrayEquals(cert.getEncoded(), parsed.getEncoded());
		parsed.verify(issuer.getPublic(), "SHA256withECDSA");
		assertTrue(parsed.toString().contains("DETESTDV00042"));
	}

	@Test
	void rsaCertificateVerifies() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
		generator.initialize(2048);
		KeyPair issuer = generator.generateKeyPair();
		CVCertificate cert = certificate(generator.generateKeyPair(), "SHA256withRSA", issuer);

		// verify returns normally on success, so no assertion is needed. The RSA path uses the
		// same certificate() as the EC tests.
		new CVCertificate(cert.getEncoded()).verify(issuer.getPublic(), "SHA256withRSA");
	}

	@Test
	void tamperedCertificateOrOtherIssuerFailsVerify() throws Exception {
		KeyPair issuer = ecKeyPair();
		CVCertificate cert = certificate(ecKeyPair(), "SHA256withECDSA", issuer);

		CVCertificate tampered = new CVCertificate(cert.getEncoded());
		// The holder number changes from 42 to 43 on the parsed copy, so the signature made over
		// 42 must no longer verify.
		tampered.setHolderReference("DE", "TESTDV", 43);
		assertThrows(SignatureException.class, () -> tampered.verify(issuer.getPublic(), "SHA256withECDSA"));
		// An unaltered certificate must fail under a freshly made key that did not sign it.
		assertThrows(SignatureException.class, () -> cert.verify(ecKeyPair().getPublic(), "SHA256withECDSA"));
	}
}
