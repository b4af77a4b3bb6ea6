/*
 * TLS server that requires client authentication, wraps each accepted socket in an
 * ExtendedRecaresSession and runs it on the given executor. Handlers come from a concurrent map
 * keyed by client certificate, which callers fill through getHandlerMap. The accept loop ends only
 * by exception, such as a SocketException when the server socket is closed.
 */
package com.c10n.scalibur.profile.distributed;

import com.c10n.scalibur.protocol.EacV2Protocol;

import java.io.IOException;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecaresServer<HandlerType extends RecaresHandler> extends RecaresServerBase {

	final Logger logger = LoggerFactory.getLogger(RecaresServer.class);

	ConcurrentMap<Certificate, HandlerType> handlerMap;

	public RecaresServer() {
		handlerMap = new ConcurrentHashMap<Certificate, HandlerType>();
	}

	public ConcurrentMap<Certificate, HandlerType> getHandlerMap() {
		return handlerMap;
	}

	@Override
	protected RecaresHandler getHandler(Certificate clientCertificate) {
		// Relies on Certificate.equals, which compares encodings, so the key must match the peer's
		// certificate exactly; null if it is absent.
		return handlerMap.get(clientCertificate);
	}

	public void start(SSLServerSocket serverSocket, Executor executor) throws IOException {
		serverSocket.setNeedClientAuth(true);

		try {
			while (true) {
				SSLSocket socket = null;
				try {
					logger.debug("waiting for connection...");
					socket = (SSLSocket) serverSocket.accept();
					logger.debug("client connected...");
					ExtendedRecaresSession session = new ExtendedRecaresSession(new EacV2Protocol(), socket, this);
					logger.debug("handling client...");
					executor.execute(session);
					logger.debug("client done.");
					// the session now owns the socket
					socket = null;
				} finally {
					// Closes the socket only when creating the session or calling execute threw
					// before ownership passed.
					if (null != socket) {
						socket.close();
					}
				}
			}
		} catch (SocketException e) {
			logger.debug("serverSocket.accept() interrupted by socket.close().", e);
			throw e;
		}
	}
}
