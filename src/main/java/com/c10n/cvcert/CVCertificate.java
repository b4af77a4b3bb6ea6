/*
 * Wraps a CV certificate structure and gives typed access to its body fields, its signature and
 * its DER encoding. A certificate is either parsed from BER bytes or started from an empty body
 * that the setters fill in. getTbsCertificate DER-encodes the body; sign signs those bytes with
 * the "BC" provider and stores the result, and verify checks the stored signature against the same
 * bytes. Every accessor reads and writes the one shared Certificate object, so any change to the
 * body after signing alters what verify checks.
 */
package com.c10n.cvcert;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.cvc.AuthorizationTemplate;
import com.c10n.asn1.cvc.CVDate;
import com.c10n.asn1.cvc.CVPublicKey;
import com.c10n.asn1.cvc.Certificate;
import com.c10n.asn1.cvc.CertificateBody;
import com.c10n.asn1.cvc.CertificationAuthorityReference;
import com.c10n.asn1.cvc.CharacterString;
import com.c10n.asn1.cvc.Extensions;
import com.c10n.asn1.cvc.UnsignedInteger;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.x9.ECDSASigValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECKey;
import java.util.Date;

public class CVCertificate implements Serializable
{
	private static final long serialVersionUID = -3372288262043389774L;

	/**
	 * Single backing structure for every getter and setter; a getter that dereferences a field
	 * that was never set throws NullPointerException.
	 */
	private Certificate certificate;
	
	public CVCertificate(byte[] encoded) throws ASN1Exception, IOException
	{
		this(new ByteArrayInputStream(encoded));
	}
	
	public CVCertificate(InputStream input) throws ASN1Exception, IOException
	{
		certificate = BERParser.parse(Certificate.class, input);
	}
	
	public CVCertificate(Certificate certificate)
	{
		this.certificate = certificate;
	}
	
	public CVCertificate()
	{
		// Only the body is created here; the signature stays unset until setSignature or sign
		// runs, and getSignature before then dereferences null.
		certificate = new Certificate();
		certificate.body = new CertificateBody();
	}

		
	public byte[] getSignature()
	{
		return certificate.signature.getValue();
	}

	public void setSignature(byte[] signature)
	{
		certificate.signature = new OctetString(signature);		
	}
	
	/**
	 * Takes a signature in the form the provider produced it. The stored form depends on the key
	 * and the body: for an EC key, when the body's public key OID starts with the prefix below,
	 * the DER r/s sequence is reparsed and stored in plain form sized to the key's curve order. In
	 * every other case the bytes are stored unchanged.
	 */
	public void setSignature(byte[] signature, Key publicKey) throws ASN1Exception, IOException
	{
		if (publicKey instanceof ECKey)
		{
			// If this is an ECC OID convert R/S to a Plain-R/S
			if (certificate.body.publicKey.objectIdentifier.toString().startsWith("0.4.0.127.0.7.2.2.2.2"))
			{
				ECKey key = (ECKey) publicKey;
				ECDSASigValue sig = new ECDSASigValue(signature);
				signature = sig.getPlainSignature(key.getParams());
				setSignature(signature);
				return;
			}
		}
		
		setSignature(signature);
	}
	
	public Extensions getExtensions()
	{
		return certificate.body.extensions;
	}

	public void setExtensions(Extensions extensions)
	{
		this.certificate.body.extensions = extensions;
	}

	public Certificate getCertificate()
	{
		return certificate;
	}
	
	public void setCertificate(Certificate certificate)
	{
		this.certificate = certificate;
	}
	
	public String getAuthorityReference() throws UnsupportedEncodingException
	{
		return certificate.body.authorityReference.getString();
	}

	public Date getEffectiveDate() throws ASN1Exception
	{
		return certificate.body.effectiveDate.getDate();
	}

	public Date getExpirationDate() throws ASN1Exception
	{
		return certificate.body.expirationDate.getDate();
	}
	
	public AuthorizationTemplate getHolderAuthTempl()
	{
		return certificate.body.holderAuthTempl;
	}
	
	public String getHolderReference() throws UnsupportedEncodingException
	{
		return certificate.body.holderReference.getString();
	}
	
	public int getProfileIdentifier()
	{
		return certificate.body.profileIdentifier.getBigInteger().intValue();
	}
	
	public CVPublicKey getCVPublicKey()
	{
		return certificate.body.publicKey;
	}

	public void setAuthorityReference(String reference) throws IOException
	{
		certificate.body.authorityReference = new CertificationAuthorityReference(reference);
	}

	/**
	 * Builds the reference from a country code, a mnemonic and a five-digit zero-padded sequence
	 * number: ("DE", "ABC", 7) gives "DEABC00007". The checks limit the result to 8 to 16
	 * characters.
	 */
	public void setAuthorityReference(String countryCode, String mnemonic, int seqno) throws IOException, ASN1Exception
	{
		if (countryCode.length() != 2)
		{
			throw new ASN1Exception("Country code has wrong size: " + countryCode);
		}
		if (mnemonic.length() < 1)
		{
			throw new ASN1Exception("Mnemonic is too short");
		}
		if (mnemonic.length() > 9)
		{
			throw new ASN1Exception("Mnemonic is too long");
		}
		if (seqno < 0)
		{
			throw new ASN1Exception("Sequence must not be negative");
		}
		if (seqno > 99999)
		{
			throw new ASN1Exception("Sequence ist too big");
		}
		String seqstr = String.format("%05d", seqno);
		setAuthorityReference(countryCode + mnemonic + seqstr);
	}

	public void setEffectiveDate(Date effectiveDate) throws ASN1Exception
	{
		certificate.body.effectiveDate = new CVDate(effectiveDate);
	}

	public void setExpirationDate(Date expirationDate) throws ASN1Exception
	{
		certificate.body.expirationDate = new CVDate(expirationDate);
	}

	public void setHolderAuthTempl(AuthorizationTemplate template)
	{
		certificate.body.holderAuthTempl = template;
	}

	public void setHolderAuthTempl(String oid, byte[] chat) throws IOException
	{
		certificate.body.holderAuthTempl = new AuthorizationTemplate(oid, chat);
	}
	
	public void setHolderReference(String reference) throws IOException
	{
		certificate.body.holderReference = new CharacterString(reference);
	}

	/**
	 * Same checks and format as the authority reference overload above.
	 */
	public void setHolderReference(String countryCode, String mnemonic, int seqno) throws IOException, ASN1Exception
	{
		if (countryCode.length() != 2)
		{
			throw new ASN1Exception("Country code has wrong size: " + countryCode);
		}
		if (mnemonic.length() < 1)
		{
			throw new ASN1Exception("Mnemonic is too short");
		}
		if (mnemonic.length() > 9)
		{
			throw new ASN1Exception("Mnemonic is too long");
		}
		if (seqno < 0)
		{
			throw new ASN1Exception("Sequence must not be negative");
		}
		if (seqno > 99999)
		{
			throw new ASN1Exception("Sequence ist too big");
		}
		String seqstr = String.format("%05d", seqno);
		setHolderReference(countryCode + mnemonic + seqstr);
	}
	
	public void setProfileIdentifier(int profileIdentifier) throws ASN1Exception
	{
		certificate.body.profileIdentifier =  new UnsignedInteger(profileIdentifier);
	}

	public void setCVPublicKey(CVPublicKey publicKey)
	{
		certificate.body.publicKey = publicKey;
	}
	
	public byte[] getTbsCertificate() throws IOException, ASN1Exception
	{
		// The signed data is the DER encoding of the body alone, so every body field must be set
		// before sign and left unchanged before verify.
		return DEREncoder.encode(certificate.body);
	}
	
	public void setTbsCertificate(byte[] encoded) throws IOException, ASN1Exception
	{
		// Replaces the whole body but keeps the stored signature, which still relates to the old
		// body until sign is called again.
		certificate.body = BERParser.parse(CertificateBody.class, encoded);
	}

	public void sign(PrivateKey key, String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, IOException, ASN1Exception
	{
		// Needs a provider registered under the name "BC"; without one, getInstance throws
		// NoSuchProviderException.
		Signature signature = Signature.getInstance(algorithm, "BC");
		signature.initSign(key);
		signature.update(getTbsCertificate());
		// Hands the raw provider output to setSignature(byte[], Key), which decides whether to
		// convert it to plain form.
		setSignature(signature.sign(), key);
	}
	
	public void verify(PublicKey key, String algorithm) throws SignatureException, IOException, ASN1Exception, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException
	{
		Signature signature = Signature.getInstance(algorithm, "BC");
		byte[] sig = null;
		// A stored ECDSA signature is expected in plain form. It is split in half and re-encoded
		// as a DER sequence because the provider verifies the DER form; an odd-length stored
		// signature throws ASN1Exception here.
		if (signature.getAlgorithm().endsWith("ECDSA"))
		{
			ECDSASigValue ecd = new ECDSASigValue();
			ecd.setPlainSignature(getSignature());
			sig = DEREncoder.encode(ecd);
		}
		else
		{
			sig = getSignature();
		}
		signature.initVerify(key);
		signature.update(getTbsCertificate());
		// A mismatch is reported as SignatureException instead of a false return value.
		if (!signature.verify(sig))
		{
			throw new SignatureException("Signature verification failed");
		}
	}

	public byte[] getEncoded() throws IOException, ASN1Exception
	{
		// Encodes body and signature together, unlike getTbsCertificate.
		return DEREncoder.encode(certificate);
	}
	
	@Override
	public String toString()
	{
		return certificate.toString();
	}
}
