/*
 * Remote interface with one call that derives keys from a nonce and an authentication token, and
 * another that turns on secure messaging.
 */
package com.c10n.scalibur.protocol;

import com.c10n.asn1.ASN1Exception;
import com.c10n.scalibur.ChannelException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.bouncycastle.cms.CMSException;

public interface RemoteCA {
	
	@MethodId(0)
	void deriveKeys(byte[] nonce, byte[] authToken) throws
			IOException, ASN1Exception, GeneralSecurityException,
			ChannelException, IllegalStateException, CMSException;

	@MethodId(1)
	void setSecureMessaging() throws ChannelException;
}
