/*
 * Remote interface that verifies a certificate chain given as strings, signs a message, and
 * returns the ephemeral public key, the auxiliary data and the terminal certificate. Under
 * EacV2Protocol, the String[] chain travels as a counted list of UTF-8 blobs, and the PublicKey
 * travels as X.509 bytes that are decoded as an EC key.
 */
package com.c10n.scalibur.protocol;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.CertificateNotFoundException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.tki.TkiException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

public interface RemoteTA {

	@MethodId(0)
	void verifyCertificateChain(String[] chain) throws
		UnsupportedEncodingException,
		GeneralSecurityException,
		ChannelException,
		IOException,
		ASN1Exception, CertificateNotFoundException;
	
	@MethodId(1)
	byte[] sign(byte[] message) throws 
		GeneralSecurityException,
		ASN1Exception,
		IOException,
		ChannelException,
		CertificateNotFoundException,
		TkiException;

	@MethodId(2)
	PublicKey getEphemeralPublicKey() throws GeneralSecurityException, IOException, ASN1Exception;
	
	@MethodId(3)
	ASN1Object getAuxiliaryData() throws IOException, ASN1Exception;

	@MethodId(4)
	CVCertificate getTerminalCertificate() throws CertificateNotFoundException;
}
