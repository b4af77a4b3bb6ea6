/*
 * Checks the terminal key classes against Bouncy Castle. One part is a file-backed key store that
 * generates EC and RSA pairs, signs by key identifier, finds public keys again after a reopen and
 * deletes them. The other is a key that wraps a single in-memory pair. Every signature is checked
 * by a separate BC verifier over the same fixed message, so the checks rely only on the public key
 * each call hands back.
 */
package com.c10n.scalibur.tki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c10n.scalibur.SCalibur;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerminalKeyTest {

	static final char[] PASSWORD = "secret".toCharArray();
	static final byte[] MESSAGE = "to be signed".getBytes();

	@TempDir
	Path dir;

	@BeforeAll
	static void bouncyCastle() {
		SCalibur.initializeBouncyCastle();
	}

	/**
	 * Verifies a signature over MESSAGE with the given public key and algorithm, so any key that
	 * signed something other than MESSAGE fails the assertion.
	 */
	static void verify(PublicKey key, String algorithm, byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance(algorithm, "BC");
		verifier.initVerify(key);
		verifier.update(MESSAGE);
		assertTrue(verifier.verify(signature));
	}

	/**
	 * Writes an empty BKS store, protected by PASSWORD, into the test's temporary folder before
	 * opening it. The store is built from an existing file, and missingKeyStoreFileIsReported
	 * shows that opening a missing file throws.
	 */
	TerminalKeyStore openStore() throws Exception {
		String file = dir.resolve("keys.bks").toString();
		KeyStore empty = KeyStore.getInstance("BKS", "BC");
		// load(null, null) initialises an empty key store instead of reading one.
		empty.load(null, null);
		try (FileOutputStream out = new FileOutputStream(file)) {
			empty.store(out, PASSWORD);
		}
		TerminalKeyStore store = new TerminalKeyStore(file, PASSWORD);
		store.open();
		return store;
	}

	@Test
	void keyStoreGeneratesSignsFindsAndDeletesKeys() throws Exception {
		TerminalKeyStore store = openStore();
		TerminalKeyInterface.IdentifierAndKey<String> ec = store.generateKeyPair("EC",
				new ECGenParameterSpec("brainpoolP256r1"));
		TerminalKeyInterface.IdentifierAndKey<String> rsa = store.generateKeyPair("RSA",
				new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));

		// The identifier is expected to be 40 upper-case hex digits (20 bytes), and to equal what
		// getKeyIdentifier derives from the public key alone.
		assertTrue(ec.identifier.matches("[0-9A-F]{40}"), ec.identifier);
		assertEquals(ec.identifier, AbstractTerminalKey.getKeyIdentifier(ec.key));
		assertEquals(ec.key, store.getPublicKey(ec.identifier));
		verify(ec.key, "SHA256withECDSA", store.sign(MESSAGE, ec.identifier, "SHA256withECDSA", null));
		// Signing is done by identifier only, so each result must verify against the key returned
		// for that same identifier.
		verify(rsa.key, "SHA256withRSA", store.sign(MESSAGE, rsa.identifier, "SHA256withRSA", null));
		// the parameters are optional: the generator's defaults
		TerminalKeyInterface.IdentifierAndKey<String> defaults = store.generateKeyPair("RSA", null);
		verify(defaults.key, "SHA256withRSA", store.sign(MESSAGE, defaults.identifier, "SHA256withRSA", null));
		// Closing and then opening a new store on the same file shows the generated keys were
		// written to disk, not only kept in memory.
		store.close();

		TerminalKeyStore reopened = new TerminalKeyStore(dir.resolve("keys.bks").toString(), PASSWORD);
		reopened.open();
		assertEquals(rsa.key, reopened.getPublicKey(rsa.identifier));
		reopened.deleteKey(ec.identifier);
		// A deleted identifier is expected to raise TkiException rather than return null.
		assertThrows(TkiException.class, () -> reopened.getPublicKey(ec.identifier));
	}

	@Test
	void missingKeyStoreFileIsReported() {
		TerminalKeyStore store = new TerminalKeyStore(dir.resolve("none.bks").toString(), PASSWORD);
		assertThrows(TkiException.class, store::open);
	}

	@Test
	void simpleTerminalKeySignsWithItsPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair pair = generator.generateKeyPair();
		SimpleTerminalKey key = new SimpleTerminalKey(pair);

		// "any" stands for an arbitrary identifier: the single-pair key is expected to ignore it
		// when signing, and to refuse deletion with TkiException.
		verify(pair.getPublic(), "SHA256withECDSA", key.sign(MESSAGE, "any", "SHA256withECDSA", null));
		assertThrows(TkiException.class, () -> key.deleteKey("any"));
	}
}
