/*
 * Server session that also acts as the RemoteTerminal. startSession takes the peer certificates
 * from the TLS session, looks up a handler by the first one, stores the LocalCard and runs the
 * handler on this session. getCard returns the ECard that EacV2Server places on the session.
 */
package com.c10n.scalibur.profile.distributed;

import com.c10n.recares.Protocol;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.protocol.LocalCard;
import com.c10n.scalibur.protocol.RemoteCard;
import com.c10n.scalibur.protocol.RemoteTerminal;

import java.io.IOException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class ExtendedRecaresSession extends RecaresSession implements RemoteTerminal {

	public ExtendedRecaresSession(Protocol protocol, SSLSocket s, RecaresServerBase server) throws IOException {
		super(protocol, s, server);
	}

	@Override
	public void startSession(LocalCard localCard) throws SCaliburException, SSLPeerUnverifiedException {
		final SSLSocket socket = this.socket;
		Certificate[] certificates = socket.getSession().getPeerCertificates();

		// the client certificate selects the handler
		RecaresHandler handler = server.getHandler(certificates[0]);

		// With no handler for the certificate, the session is rejected before localCard is stored.
		if (null == handler) {
			throw new SCaliburException("unknown sessionID");
		}

		this.localCard = localCard;

		logger.debug(socket.getRemoteSocketAddress() + " has connected.");

		try {
			handler.handle(this);
		} catch (RuntimeException | SCaliburException e) {
			// Runtime and SCalibur exceptions pass through unchanged; any other exception is
			// wrapped.
			throw e;
		} catch (Exception e) {
			throw new SCaliburException(e);
		}

		logger.debug(socket.getRemoteSocketAddress() + " is handled.");
	}

	@Override
	public RemoteCard getCard() {
		return ecard;
	}
}
