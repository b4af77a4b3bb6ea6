/*
 * Remote interface over a local card: it runs general authentication, verifies a CVCertificate,
 * reads the card-access SecurityInfos and the encoded signed card security, and returns a
 * LocalPACE. The CVCertificate, SecurityInfos and byte[] types each have matching serialize and
 * deserialize branches in EacV2Protocol.
 */
package com.c10n.scalibur.protocol;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.tr3110.SecurityInfos;
import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.CertificateNotFoundException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.tki.TkiException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.smartcardio.CardException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;

public interface LocalCard {
		
	@MethodId(0)
	void generalAuthenticate() throws
		IOException,
		ASN1Exception,
		GeneralSecurityException,
		ChannelException,
		CardException,
		CertificateNotFoundException,
		IllegalStateException,
		CMSException,
		OperatorCreationException,
		TkiException;
	
	@MethodId(1)
	void verifiyCertificate(CVCertificate cert) throws
		UnsupportedEncodingException, ChannelException;

	@MethodId(2)
	SecurityInfos getCardAccess() throws
		IOException, ASN1Exception, ChannelException;
	
	@MethodId(3)
	byte[] getEncodedSignedCardSecurity() throws
		IOException, ASN1Exception, ChannelException;

	@MethodId(4)
	LocalPACE getPACE();
}
