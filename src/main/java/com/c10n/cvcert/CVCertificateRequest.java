/*
 * Wraps a certificate request that may be enclosed in an outer authentication layer signed by a
 * second key. The inner request holds a body and its signature, which sign makes over the
 * DER-encoded body. The outer layer adds an authority reference and a signature, which
 * signAuthentication makes over the inner request followed by that reference. Whether the outer
 * layer counts as present depends only on its signature being set: getEncoded, getAuthentication
 * and toString all switch on it. For ECDSA, both signatures are stored in plain form and converted
 * back to DER only for verification.
 */
package com.c10n.cvcert;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.cvc.Authentication;
import com.c10n.asn1.cvc.CVPublicKey;
import com.c10n.asn1.cvc.CertificateRequest;
import com.c10n.asn1.cvc.CertificateRequestBody;
import com.c10n.asn1.cvc.CharacterString;
import com.c10n.asn1.cvc.Extensions;
import com.c10n.asn1.cvc.UnsignedInteger;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.parser.TLVObject;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.x9.ECDSASigValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECKey;

public class CVCertificateRequest implements Serializable
{
	private static final long serialVersionUID = 3856536226254992934L;

	/**
	 * A bare request is still held inside an Authentication whose own signature and reference stay
	 * null.
	 */
	private Authentication authentication;
	
	public CVCertificateRequest()
	{
		authentication = new Authentication();
		authentication.certificate = new CertificateRequest();
		// Builds the empty nesting that the setters write into.
		authentication.certificate.body = new CertificateRequestBody();
	}
	
	public CVCertificateRequest(byte[] encoded) throws IOException, ASN1Exception
	{
		Object value;
		
		// Accepts either layout: the top-level tag is checked first against the authentication
		// wrapper, then against a bare request, and any other tag is rejected. A bare request is
		// wrapped in a fresh Authentication so that later calls treat both cases alike.
		TLVObject obj = BERParser.parse(encoded);
		if (ASN1Object.checkStaticTag(Authentication.class, obj.getTag().getTagCode()))
		{
			value = obj.newASN1Object(Authentication.class);
			authentication = (Authentication) value;
			return;
		}
		else if (ASN1Object.checkStaticTag(CertificateRequest.class, obj.getTag().getTagCode()))
		{
			value = obj.newASN1Object(CertificateRequest.class);
			authentication = new Authentication();
			authentication.certificate = (CertificateRequest) value;
			return;
		}
		throw new ASN1Exception("Unexpected tag");

	}
	
	public byte[] getSignature()
	{
		// Dereferences null until a signature has been parsed, set or produced by sign.
		return authentication.certificate.signature.getValue();
	}

	public void setSignature(byte[] signature)
	{
		authentication.certificate.signature = new OctetString(signature);
	}
	
	public String getAuthorityReference() throws UnsupportedEncodingException
	{
		return authentication.certificate.body.authorityReference.getString();
	}
	
	public String getHolderReference() throws UnsupportedEncodingException
	{
		return authentication.certificate.body.holderReference.getString();
	}

	public int getProfileIdentifier()
	{
		return authentication.certificate.body.profileIdentifier.getBigInteger().intValue();
	}
	
	public CVPublicKey getCVPublicKey()
	{
		return authentication.certificate.body.publicKey;
	}
	
	public void setAuthorityReference(String reference) throws IOException
	{
		authentication.certificate.body.authorityReference = new CharacterString(reference);
	}
	
	/**
	 * Same checks and format as CVCertificate.setAuthorityReference(String, String, int): a
	 * two-character country code, a mnemonic of 1 to 9 characters, and a sequence number from 0 to
	 * 99999 padded to five digits.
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
	
	public void setHolderReference(String reference) throws IOException
	{
		authentication.certificate.body.holderReference = new CharacterString(reference);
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
		authentication.certificate.body.profileIdentifier =  new UnsignedInteger(profileIdentifier);
	}
	
	public void setCVPublicKey(CVPublicKey publicKey)
	{
		authentication.certificate.body.publicKey = publicKey;
	}
	
	public byte[] getTbsRequest() throws IOException, ASN1Exception
	{
		return DEREncoder.encode(authentication.certificate.body);
	}
	
	public void sign(PrivateKey key, String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, IOException, ASN1Exception
	{
		Signature signature = Signature.getInstance(algorithm, "BC");
		signature.initSign(key);
		signature.update(getTbsRequest());
		// For ECDSA the provider returns DER, which is reparsed and stored in plain form with each
		// half sized to the key's curve order. This is why the key must be an ECKey in this
		// branch.
		if (signature.getAlgorithm().endsWith("ECDSA"))
		{
			ECKey ecKey = (ECKey) key;
			byte[] derSig = signature.sign();
			ECDSASigValue sigval = new ECDSASigValue(derSig);
			setSignature(sigval.getPlainSignature(ecKey.getParams()));
		}
		else
		{
			setSignature(signature.sign());
		}
	}
	
	public void verify(PublicKey key, String algorithm) throws SignatureException, IOException, ASN1Exception, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException
	{
		Signature signature = Signature.getInstance(algorithm, "BC");
		byte[] sig = null;
		// Reverses the conversion in sign: the stored plain signature is split into r and s and
		// DER-encoded for the provider.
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
		signature.update(getTbsRequest());
		if (!signature.verify(sig))
		{
			throw new SignatureException("Signature verification failed");
		}
	}

	public byte[] getEncoded() throws IOException, ASN1Exception
	{
		// When an outer signature is set, the full authentication structure is encoded; otherwise
		// only the inner request is, so an unsigned outer layer never appears in the output.
		if (authentication.signature != null)
		{
			return DEREncoder.encode(authentication);
		}
		return DEREncoder.encode(authentication.certificate);
	}
	
	public CertificateRequest getRequest()
	{
		return authentication.certificate;
	}
	
	public void setRequest(CertificateRequest request)
	{
		this.authentication.certificate = request;
	}
	
	public Authentication getAuthentication()
	{
		// Returns null until an outer signature is set, even if the outer authority reference is
		// already filled in.
		if (authentication.signature == null)
		{
			return null;
		}
		return authentication;
	}
	
	public void setAuthentication(Authentication authentication)
	{
		// Replaces both layers at once, including the inner request that the body getters and
		// setters use.
		this.authentication = authentication;
	}
	
	public void setAuthenticationReference(String reference) throws IOException
	{
		authentication.authorityReference = new CharacterString(reference);
	}
	
	/**
	 * Same checks and format as the other reference overloads, stored as the outer authority
	 * reference.
	 */
	public void setAuthenticationReference(String countryCode, String mnemonic, int seqno) throws IOException, ASN1Exception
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
		setAuthenticationReference(countryCode + mnemonic + seqstr);
	}
	
	public String getAuthenticationReference() throws UnsupportedEncodingException
	{
		return authentication.authorityReference.getString();
	}

	public void setAuthenticationSignature(byte[] signature)
	{
		authentication.signature =  new OctetString(signature);
	}
	
	public byte[] getAuthenticationSignature()
	{
		return authentication.signature.getValue();
	}
	
	public byte[] getTbsAuthentication() throws IOException, ASN1Exception
	{
		// The outer signed data is the DER encoding of the inner request, with whatever inner
		// signature is set at that moment, followed directly by the authority reference under tag
		// 0x42. So sign should run and the reference must be set before signAuthentication.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DEREncoder enc = new DEREncoder(bout, false);
		enc.write(authentication.certificate);
		enc.write(0x42, authentication.authorityReference);
		// Flushed so that every encoded byte reaches the buffer before it is copied out.
		enc.flush();
		return bout.toByteArray();
	}
	
	public void signAuthentication(PrivateKey key, String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, IOException, ASN1Exception
	{
		Signature signature = Signature.getInstance(algorithm, "BC");
		signature.initSign(key);
		signature.update(getTbsAuthentication());
		// Same DER-to-plain conversion as sign, applied to the outer signature.
		if (signature.getAlgorithm().endsWith("ECDSA"))
		{
			ECKey ecKey = (ECKey) key;
			byte[] derSig = signature.sign();
			ECDSASigValue sigval = new ECDSASigValue(derSig);
			setAuthenticationSignature(sigval.getPlainSignature(ecKey.getParams()));
		}
		else
		{
			setAuthenticationSignature(signature.sign());
		}
	}
	
	public void verifyAuthentication(PublicKey key, String algorithm) throws SignatureException, IOException, ASN1Exception, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException
	{
		Signature signature = Signature.getInstance(algorithm, "BC");
		byte[] sig = null;
		// Mirrors verify, but uses the outer signature and the outer signed data.
		if (signature.getAlgorithm().endsWith("ECDSA"))
		{
			ECDSASigValue ecd = new ECDSASigValue();
			ecd.setPlainSignature(getAuthenticationSignature());
			sig = DEREncoder.encode(ecd);
		}
		else
		{
			sig = getAuthenticationSignature();
		}
		signature.initVerify(key);
		signature.update(getTbsAuthentication());
		if (!signature.verify(sig))
		{
			throw new SignatureException("Signature verification failed");
		}
	}

	public Extensions getExtensions()
	{
		return authentication.certificate.body.extensions;
	}

	public void setExtensions(Extensions extensions)
	{
		this.authentication.certificate.body.extensions = extensions;
	}

	@Override
	public String toString()
	{
		if (authentication.signature != null)
		{
			return authentication.toString();
		}
		else
		{
			return authentication.certificate.toString();
		}
	}
	
}
