/*
 * Runnable server-side connection holding the server, the client's LocalCard and the ECard created
 * during authentication. run initializes and starts the connection, and close runs whether those
 * calls succeed or throw.
 */
package com.c10n.scalibur.profile.distributed;

import com.c10n.recares.Connection;
import com.c10n.recares.Protocol;
import com.c10n.recares.RecaresException;
import com.c10n.scalibur.ECard;
import com.c10n.scalibur.protocol.LocalCard;

import java.io.IOException;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecaresSession extends Connection implements Runnable {

	final Logger logger = LoggerFactory.getLogger(RecaresSession.class);

	RecaresServerBase server;

	LocalCard localCard;

	ECard ecard = null;

	protected RecaresSession(Protocol protocol, SSLSocket s, RecaresServerBase server) throws IOException {
		super(protocol);
		setSocket(s);
		this.server = server;
	}

	@Override
	public void run() {
		try {
			initialize();
			start();
		} catch (IOException | RecaresException e) {
			// IO and recares errors are logged, not rethrown, since run cannot throw checked
			// exceptions.
			logger.error("exception caught", e);
		} finally {
			close();
		}
	}
}
