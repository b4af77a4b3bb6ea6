/*
 * Wraps one PKCS#15 certificate object on a token and loads its DER bytes on demand. It reads them
 * from the file and range named by the object's indirect path, then parses them with the platform
 * X.509 CertificateFactory. The raw bytes and the parsed certificate are each cached after the
 * first successful call, so later calls do not touch the card.
 */
package com.c10n.scalibur;

import com.c10n.asn1.pkcs15.CertificateObject;
import com.c10n.asn1.pkcs15.CertificateObject_X509CertificateAttributes;
import com.c10n.asn1.pkcs15.Path;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateInfo {
	protected Token token;
	protected int stag;
	protected CertificateObject certObj;
	private byte[] encoded = null;
	private X509Certificate javaCert = null;
	
	protected CertificateInfo(Token token, int stag, CertificateObject certObj)
	{
		this.token = token;
		this.stag = stag;
		this.certObj = certObj;
	}
	
	public byte[] getID() {
		return certObj.classAttributes.iD.getValue();
	}

	public byte[] getEncoded() throws PKCS15Exception, IOException, ChannelException
	{
		// Only the X.509 attribute form is read. For any other object type, encoded stays null, so
		// every call tries again and returns null.
		if(encoded == null)
		{
			if(certObj instanceof CertificateObject_X509CertificateAttributes)
			{
				CertificateObject_X509CertificateAttributes objAttr = (CertificateObject_X509CertificateAttributes)certObj;
				Path path = objAttr.typeAttributes.value.indirect.path;
				token.selectEF(path.path.getValue());
				// The path's index is the start offset and its length is the byte count. For
				// example, index 0 and length 1200 read the first 1200 bytes of the selected file.
				encoded = token.readBinary(path.index.getBigInteger().intValue(), path.length.getBigInteger().intValue());
			}
		}
		return encoded;
	}
	
	public X509Certificate getCertificate() throws PKCS15Exception, IOException, GeneralSecurityException, ChannelException
	{
		// Parsed once. Later calls return the same X509Certificate instance.
		if(javaCert == null)
		{
			byte[] encoded = getEncoded();
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
			javaCert = (X509Certificate)cf.generateCertificate(bais);
		}
		return javaCert;
	}
	
}
