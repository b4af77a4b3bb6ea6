/*
 * Splits EAC v2 between a TLS server and a client on the loopback address, with results passed
 * back from the server thread through a CompletableFuture. start builds the key stores, opens the
 * server socket on a free port and runs RecaresServer on the shared executor. stop closes that
 * socket, which ends the server loop, and then stops the threads. Handlers are looked up by client
 * certificate, so a client the TLS layer accepts still gets no EAC session unless its certificate
 * is mapped. The server authenticates and then reads DG4 through the session; the client holds the
 * card and runs PACE with the CAN.
 */
package com.c10n.scalibur.profile.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.c10n.cvcert.CVCertificate;
import com.c10n.recares.RecaresRemoteException;
import com.c10n.scalibur.EidCardFixture;
import com.c10n.scalibur.PacePinType;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.ngeid.profile.ReadableDG;
import com.c10n.scalibur.profile.AidCardPath;
import com.c10n.scalibur.profile.EidProfileTest;
import com.c10n.scalibur.tki.SimpleTerminalKey;
import com.c10n.utilities.UtilitiesTest;
import com.c10n.utilities.ssl.SSLHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Remote EAC on 127.0.0.1 over mutual TLS: the server holds the terminal key, CV certificates and
 * PA trust anchors, the client holds the stand-in eID card on vpcd reader 1.
 */
class RemoteEacTest extends EidCardFixture {

	/**
	 * One password opens every key store and key entry created here.
	 */
	static final char[] PASSWORD = "changeit".toCharArray();
	static final String EID_AID = "E80704007F00070302";

	SSLServerSocket serverSocket;
	ExecutorService executor = Executors.newCachedThreadPool();
	RecaresServer<RecaresHandler> server = new RecaresServer<>();
	Path clientStore, strangerStore;

	/**
	 * Returns the certificate stored under the alias "key" in a PKCS12 store.
	 */
	static Certificate certificate(Path store) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(Files.newInputStream(store), PASSWORD);
		return keyStore.getCertificate("key");
	}

	@BeforeEach
	void start() throws Exception {
		// the server's key is also the first client's; a second client has a key of its own
		Path serverStore = UtilitiesTest.keyStore(dir.resolve("server.p12"), PASSWORD);
		clientStore = serverStore;
		strangerStore = UtilitiesTest.keyStore(dir.resolve("stranger.p12"), PASSWORD);
		KeyStore stranger = KeyStore.getInstance("PKCS12");
		stranger.load(Files.newInputStream(strangerStore), PASSWORD);
		// The stranger's store gets the server certificate too, so it holds the server certificate
		// as the client's store does.
		stranger.setCertificateEntry("server", certificate(serverStore));
		// The store is written back so that later loads from the file see the added entry.
		try (FileOutputStream out = new FileOutputStream(strangerStore.toFile())) {
			stranger.store(out, PASSWORD);
		}

		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(Files.newInputStream(serverStore), PASSWORD);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty store.
		trusted.load(null, null);
		trusted.setCertificateEntry("client", certificate(serverStore));
		// The server's TLS layer trusts both certificates; only the handler map tells the client
		// and the stranger apart.
		trusted.setCertificateEntry("stranger", certificate(strangerStore));
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// Port 0 lets the system choose a free port; the backlog is 5 and only the loopback
		// address is bound.
		serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5,
				InetAddress.getLoopbackAddress());
		executor.execute(() -> {
			try {
				// server.start runs until the socket closes; closing it in stop makes start throw,
				// and the catch ends the task quietly.
				server.start(serverSocket, executor);
			} catch (Exception e) {
				// the server socket was closed
			}
		});
	}

	@AfterEach
	void stop() throws Exception {
		serverSocket.close();
		// shutdownNow interrupts server and session threads still running on the pool.
		executor.shutdownNow();
	}

	/** The server side: TA credentials and PA trust anchors; reads DG4 through the session. */
	RecaresHandler handler(CompletableFuture<String> givenNames) {
		// On failure the future is completed exceptionally before the rethrow, so a test waiting
		// on get fails at once instead of after the 30-second timeout.
		return session -> {
			try {
				File trust = dir.toFile();
				// The server has no card, so its Context has no channel or commands, and card
				// access goes through the authenticated session.
				EidProfileTest.Context ctx = new EidProfileTest.Context(null);
				EacV2Server eac = new EacV2Server(ctx, null) {
				};
				PrivateKey key = SCalibur.loadEcPkcs8PrivateKey(new File(trust, "terminal.pkcs8"));
				CVCertificate terminal = SCalibur.loadCertificate(new File(trust, "terminal.cvcert"));
				eac.setTACredentials(new SimpleTerminalKey(new KeyPair(
						terminal.getCVPublicKey().getPublicKey(((ECPrivateKey) key).getParams()), key)), terminal,
						SCalibur.loadCertificates(new File(trust, "ca")));
				eac.setPAConfig(paConfig(trust, new File(trust, "csca.cer")));
				eac.authenticate(session);

				byte[] dg4 = new ReadableDG(ctx, new AidCardPath(ctx, EID_AID), 4) {
				}.read();
				// The first four bytes of DG4 are skipped and the rest is decoded as UTF-8.
				givenNames.complete(new String(dg4, 4, dg4.length - 4, "UTF-8"));
			} catch (Exception e) {
				givenNames.completeExceptionally(e);
				throw e;
			}
		};
	}

	/** The client side: the card, PACE with the CAN, and its own PA trust anchors. */
	void client(Path keyStore) throws Exception {
		EidProfileTest.Context ctx = new EidProfileTest.Context(card);
		EacV2Client client = new EacV2Client(ctx, () -> {
		}) {
		};
		client.setPaConfig(paConfig(dir.toFile(), new File(dir.toFile(), "csca.cer")));
		SSLSocket socket = (SSLSocket) SSLHelper.getSSLSocketFactory(keyStore.toFile(), PASSWORD)
				.createSocket(serverSocket.getInetAddress(), serverSocket.getLocalPort());
		// The rights mask is 1L << (7 + 4) = 1L << 11 = 2048.
		client.authenticate(socket, PacePinType.CAN, CAN.toCharArray(), 1L << (7 + 4));
	}

	@Test
	void serverReadsADataGroupAfterRemoteEac() throws Exception {
		CompletableFuture<String> givenNames = new CompletableFuture<>();
		server.getHandlerMap().put(certificate(clientStore), handler(givenNames));

		client(clientStore);

		// Waits up to 30 seconds for the server thread to report the names.
		assertEquals("ERIKA", givenNames.get(30, TimeUnit.SECONDS));
	}

	@Test
	void clientWithoutHandlerIsRefused() throws Exception {
		CompletableFuture<String> givenNames = new CompletableFuture<>();
		server.getHandlerMap().put(certificate(clientStore), handler(givenNames));

		// TLS accepts the stranger, but no handler is mapped to its certificate, so the client
		// gets a remote exception and the server never reads anything.
		assertThrows(RecaresRemoteException.class, () -> client(strangerStore));
		assertTrue(!givenNames.isDone());
	}
}
