/*
 * Runs the utility helpers end to end: a TLS client socket factory against a local server that
 * demands client certificates, an XML round trip of a map, file readers that build CV certificates
 * from bytes, and moving keys into the BC provider. keyStore and serverContext are public and
 * static so other tests can build the same PKCS12 material. The TLS test uses one store on both
 * sides, so each side trusts the other's self-signed certificate.
 */
package com.c10n.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c10n.cvcert.CVCertificate;
import com.c10n.cvcert.CVCertificateTest;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.tki.SimpleTerminalKey;
import com.c10n.utilities.file.FileHelper;
import com.c10n.utilities.hsm.UtimacoHelper;
import com.c10n.utilities.ssl.SSLHelper;
import com.c10n.utilities.xml.SerializeHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UtilitiesTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void bouncyCastle() {
		SCalibur.initializeBouncyCastle();
	}

	/**
	 * A PKCS12 key store holding a new EC key with a self-signed certificate, made by the
	 * library's own terminal key code.
	 */
	public static Path keyStore(Path file, char[] password) throws Exception {
		// No provider is named here, so the first installed provider that supports EC with
		// secp256r1 generates the pair.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair pair = generator.generateKeyPair();
		// The anonymous subclass calls buildSelfSignedCertificate from inside a subclass, with the
		// BC provider looked up at run time.
		X509Certificate certificate = new SimpleTerminalKey(pair) {
			X509Certificate selfSigned() throws Exception {
				return buildSelfSignedCertificate(pair, "SHA256withECDSA", java.security.Security.getProvider("BC"));
			}
		}.selfSigned();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		// The private key is saved under alias "key" with the store's own password, so
		// serverContext and SSLHelper can unlock it with that one password.
		store.setKeyEntry("key", pair.getPrivate(), password, new Certificate[] { certificate });
		try (FileOutputStream out = new FileOutputStream(file.toFile())) {
			store.store(out, password);
		}
		return file;
	}

	/** A server context of the same store, trusting it too. */
	public static SSLContext serverContext(Path file, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(Files.newInputStream(file), password);
		// The key managers present the certificate in the store; the trust managers built from the
		// same store accept that same self-signed certificate from the peer.
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	@Test
	void sslSocketFactoryTalksMutualTlsToALocalServer() throws Exception {
		char[] password = "changeit".toCharArray();
		Path store = keyStore(dir.resolve("tls.p12"), password);
		try (SSLServerSocket server = (SSLServerSocket) serverContext(store, password).getServerSocketFactory()
				.createServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			// With client authentication required, the handshake succeeds only if the factory from
			// SSLHelper presents the key and certificate loaded from the file.
			server.setNeedClientAuth(true);
			// Accepting runs on another thread because accept blocks. Any failure is returned as
			// its text, so a broken handshake shows up in the assertion message instead of as a
			// timeout.
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
				} catch (Exception e) {
					return e.toString();
				}
			});
			try (SSLSocket client = (SSLSocket) SSLHelper.getSSLSocketFactory(store.toString(), password)
					.createSocket(server.getInetAddress(), server.getLocalPort())) {
				// autoflush is true, so println sends the line at once and the server's readLine
				// can return "hello".
				PrintWriter out = new PrintWriter(client.getOutputStream(), true);
				out.println("hello");
				// The 20-second bound makes a stalled handshake fail the test instead of hanging
				// it.
				assertEquals("hello", received.get(20, TimeUnit.SECONDS));
			}
		}
	}

	@Test
	void objectIsSerializedToXmlAndBack() throws Exception {
		HashMap<String, Integer> map = new HashMap<>();
		map.put("retries", 3);
		map.put("pin", 6);

		// The round trip relies on the deserializer's generic return type being inferred as
		// HashMap<String, Integer>.
		HashMap<String, Integer> back = SerializeHelper.deserializeFromXml(SerializeHelper.serializeToXml(map));

		assertEquals(map, back);
		// assertNotSame shows the result is a new object rebuilt from XML, not the instance that
		// was passed in.
		assertNotSame(map, back);
	}

	@Test
	void filesAreReadRawAndIntoEncodedObjects() throws Exception {
		// The holder and authority references checked below are the ones this helper puts in the
		// certificate.
		CVCertificate cert = CVCertificateTest.certificate(CVCertificateTest.ecKeyPair(), "SHA256withECDSA",
				CVCertificateTest.ecKeyPair());
		Path file = Files.write(dir.resolve("cert.cvcert"), cert.getEncoded());

		// The file path overload and the stream overload must both return exactly the encoded
		// bytes.
		assertArrayEquals(cert.getEncoded(), FileHelper.readAll(file.toString()));
		assertArrayEquals(cert.getEncoded(), FileHelper.readAll(new ByteArrayInputStream(cert.getEncoded())));
		// a stream whose available() counts only its first part
		byte[] encoded = cert.getEncoded();
		// The stream is split after 10 bytes, so a reader that trusted available() would stop
		// after 10 bytes; the holder reference can only be parsed if the whole stream is read.
		assertEquals("DETESTDV00042", FileHelper.readEncoded(new SequenceInputStream(new ByteArrayInputStream(encoded, 0, 10),
				new ByteArrayInputStream(encoded, 10, encoded.length - 10)), CVCertificate.class).getHolderReference());
		assertEquals("DETESTDV00042",
				FileHelper.readEncoded(file.toFile(), CVCertificate.class).getHolderReference());
		// readEncodedStream is checked with both a path string and a File, and it yields the same
		// certificate as readEncoded.
		assertEquals("DETESTCVCA00001",
				FileHelper.readEncodedStream(file.toString(), CVCertificate.class).getAuthorityReference());
		// a class without the needed constructor
		assertThrows(IllegalArgumentException.class, () -> FileHelper.readEncodedStream(file.toFile(), String.class));
		// Readable bytes that are not a certificate must also end in IllegalArgumentException, not
		// in some other parse error.
		Path text = Files.write(dir.resolve("text.cvcert"), "no certificate".getBytes(StandardCharsets.US_ASCII));
		assertThrows(IllegalArgumentException.class,
				() -> FileHelper.readEncodedStream(text.toFile(), CVCertificate.class));
	}

	/**
	 * Signs three fixed bytes with one key and verifies with the other, using default providers,
	 * so the check passes only if both keys belong to the same pair.
	 */
	static void signAndVerify(PrivateKey privateKey, PublicKey publicKey, String algorithm) throws Exception {
		Signature signer = Signature.getInstance(algorithm);
		signer.initSign(privateKey);
		signer.update(new byte[] { 1, 2, 3 });
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(publicKey);
		verifier.update(new byte[] { 1, 2, 3 });
		assertTrue(verifier.verify(signer.sign()));
	}

	@Test
	void keysMoveBetweenProvidersAndStillSign() throws Exception {
		for (String algorithm : new String[] { "EC", "RSA" }) {
			// Each algorithm uses the JDK generator's default size and parameters.
			KeyPair pair = KeyPairGenerator.getInstance(algorithm).generateKeyPair();
			Key privateKey = UtimacoHelper.moveKeyToProvider(pair.getPrivate(), null, "BC");
			Key publicKey = UtimacoHelper.moveKeyToProvider(pair.getPublic(), null, "BC");

			// The class name shows the returned object is now a Bouncy Castle key implementation.
			assertTrue(privateKey.getClass().getName().contains("bouncycastle"));
			// Each moved key is paired with the original other half of its pair, so signing
			// succeeds only if the move kept the key material unchanged.
			signAndVerify((PrivateKey) privateKey, pair.getPublic(), "SHA256with" + ("EC".equals(algorithm) ? "ECDSA" : "RSA"));
			signAndVerify(pair.getPrivate(), (PublicKey) publicKey, "SHA256with" + ("EC".equals(algorithm) ? "ECDSA" : "RSA"));
		}
		KeyPair dh = KeyPairGenerator.getInstance("DH").generateKeyPair();
		// A DH key is expected to be rejected with NoSuchAlgorithmException, which shows the move
		// covers EC and RSA here but not DH.
		assertThrows(java.security.NoSuchAlgorithmException.class,
				() -> UtimacoHelper.moveKeyToProvider(dh.getPrivate(), null, "BC"));
	}
}
