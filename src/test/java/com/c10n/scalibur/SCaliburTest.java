/*
 * Covers static helpers of SCalibur and DumpOutputStream with no card. Certificates and keys come
 * from CVCertificateTest and are written into a temporary directory, then loaded back by file, by
 * directory or as a PKCS#8 key. The version test checks what getVersion reports, and the stream
 * test checks that flush reaches the wrapped stream.
 */
package com.c10n.scalibur;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c10n.cvcert.CVCertificate;
import com.c10n.cvcert.CVCertificateTest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SCaliburTest {

	@TempDir
	Path dir;

	/**
	 * The key loading and the "BC" signatures below need Bouncy Castle set up first.
	 */
	@BeforeAll
	static void bouncyCastle() {
		SCalibur.initializeBouncyCastle();
	}

	@Test
	void certificatesOfADirectoryAreLoadedByTheirEnding() throws Exception {
		KeyPair issuer = CVCertificateTest.ecKeyPair();
		// A certificate for a fresh key, issued by a second fresh key pair.
		CVCertificate cert = CVCertificateTest.certificate(CVCertificateTest.ecKeyPair(), "SHA256withECDSA", issuer);
		Files.write(dir.resolve("a.cvcert"), cert.getEncoded());
		Files.write(dir.resolve("b.cvc"), cert.getEncoded());
		// The same certificate is written under two endings and a file with another ending is
		// added, so the count shows which files are picked from the directory.
		Files.write(dir.resolve("c.txt"), new byte[] { 1 });

		Collection<CVCertificate> loaded = SCalibur.loadCertificates(dir.toFile());

		// Only the .cvcert and .cvc files are loaded; c.txt is skipped.
		assertEquals(2, loaded.size());
		CVCertificate single = SCalibur.loadCertificate(dir.resolve("a.cvcert").toFile());
		// The holder reference and CHAT bits are the ones CVCertificateTest.certificate puts into
		// the certificate.
		assertEquals("DETESTDV00042", single.getHolderReference());
		assertEquals(0x3C1FF5FFF7L, SCalibur.getChatBits(single));
	}

	@Test
	void ecPkcs8PrivateKeyIsLoadedAndSigns() throws Exception {
		KeyPair pair = CVCertificateTest.ecKeyPair();
		// getEncoded of the generated private key gives its PKCS#8 encoding, which is what the
		// loader reads back.
		Path file = Files.write(dir.resolve("key.pkcs8"), pair.getPrivate().getEncoded());

		PrivateKey key = SCalibur.loadEcPkcs8PrivateKey(file.toFile());

		Signature signer = Signature.getInstance("SHA256withECDSA", "BC");
		signer.initSign(key);
		signer.update(new byte[] { 1 });
		Signature verifier = Signature.getInstance("SHA256withECDSA", "BC");
		verifier.initVerify(pair.getPublic());
		verifier.update(new byte[] { 1 });
		// A signature made with the loaded key must verify under the original public key, so the
		// loaded key is the same key.
		assertTrue(verifier.verify(signer.sign()));
	}

	@Test
	void versionComesFromTheBuild() {
		SCalibur.Version version = SCalibur.getVersion();

		assertEquals(1, version.getMajor());
		assertEquals("1.0.main.0", version.getVersionString());
		// Only the shape of the build date is checked: four-digit year, month, day, then T.
		assertTrue(version.getBuildDate().matches("\\d{4}-\\d{2}-\\d{2}T.*"), version.getBuildDate());
	}

	@Test
	void dumpOutputStreamFlushesWhatItWraps() throws Exception {
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		// The BufferedOutputStream holds the written bytes until it is flushed or its buffer fills
		// up, so three bytes reach target only if flush is passed on to it.
		DumpOutputStream dump = new DumpOutputStream(new BufferedOutputStream(target));

		dump.write(new byte[] { 1, 2, 3 });
		dump.flush();

		assertArrayEquals(new byte[] { 1, 2, 3 }, target.toByteArray());
	}
}
