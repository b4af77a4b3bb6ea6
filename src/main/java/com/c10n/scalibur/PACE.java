/*
 * Adds one operation, doPACE, to LocalPACE; it may fail with I/O, ASN.1, cryptographic or channel
 * errors.
 */
package com.c10n.scalibur;

import com.c10n.asn1.ASN1Exception;
import com.c10n.scalibur.protocol.LocalPACE;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface PACE extends LocalPACE {
	public void doPACE()
			throws IOException, ASN1Exception, GeneralSecurityException,
			ChannelException;
}
