/*
 * Base that lets sessions find the handler for a client certificate; a null result makes the
 * session reject the client.
 */
package com.c10n.scalibur.profile.distributed;

import java.security.cert.Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RecaresServerBase {

	final Logger logger = LoggerFactory.getLogger(RecaresServerBase.class);

	protected RecaresServerBase() {
	}

	protected abstract RecaresHandler getHandler(Certificate clientCertificate);

}
