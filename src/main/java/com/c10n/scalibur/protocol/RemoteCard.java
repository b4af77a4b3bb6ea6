/*
 * Remote interface that returns RemoteTA and RemoteCA objects, runs doPA, and accepts the Channel
 * used to reach the card. Its results are other whitelisted remote interfaces, which EacV2Protocol
 * can encode as RemoteReference values carrying the interface's index and the object id.
 */
package com.c10n.scalibur.protocol;

import com.c10n.asn1.ASN1Exception;
import com.c10n.scalibur.ChannelException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;

import org.bouncycastle.operator.OperatorCreationException;

public interface RemoteCard {

	@MethodId(0)
	RemoteTA initializeTA() throws IOException, ASN1Exception, ChannelException;

	@MethodId(1)
	void doPA() throws 
		ASN1Exception,
		IOException,
		ChannelException,
		CertStoreException,
		InvalidAlgorithmParameterException,
		CertPathBuilderException,
		NoSuchAlgorithmException,
		NoSuchProviderException,
		CertificateException,
		CertPathValidatorException,
		OperatorCreationException;

	@MethodId(2)
	RemoteCA initializeCA() throws IOException, ASN1Exception, ChannelException;
	
	@MethodId(3)
	public void setChannel(Channel channel);
}
