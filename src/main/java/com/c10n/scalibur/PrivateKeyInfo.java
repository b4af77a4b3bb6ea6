package com.c10n.scalibur;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.pkcs15.DigestInfo;
import com.c10n.asn1.pkcs15.PrivateKeyObject;
import com.c10n.asn1.universal.Null;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.crypto.signers.RSADigestSigner;

/**
 * 
 * The PrivateKeyInfo represents the private key directly on the card. The
 * private key never leaves the card, which means all signature operations have
 * to happen on the card.
 * 
 */
public class PrivateKeyInfo {
	protected int stag;
	protected PrivateKeyObject prKey;
	protected Token token;

	protected PrivateKeyInfo(Token token, int stag, PrivateKeyObject prKey) throws ASN1Exception {
		this.token = token;
		this.stag = stag;
		this.prKey = prKey;
		// This is the only call that can raise the ASN1Exception the constructor declares.
		prKey.dump();
	}

	/**
	 * Sign given data using card private key. The data is expected to be the
	 * raw data and will be hashed with the provided algorithm, encoded into an
	 * DigestInfo structure as needed for PKCS1 v1.5 signatures and then signed
	 * using the card private key.
	 * 
	 * @param data
	 *            Data to be signed
	 * @param algorithm
	 *            Name of the digest algorithm
	 * @return signature of the data
	 * @throws NoSuchAlgorithmException
	 *             specified algorithm not available or not supported
	 * @throws IOException
	 *             Error encoding DigestInfo structure
	 * @throws ASN1Exception
	 *             Error encoding DigestInfo structure
	 * @throws ChannelException
	 *             Card returned error code
	 */
	public byte[] sign(byte[] data, String algorithm) throws NoSuchAlgorithmException, IOException, ASN1Exception,
			ChannelException {
		// create ASN.1 structure for hash containing OID and data
		byte[] hash = MessageDigest.getInstance(algorithm).digest(data);
		// The same algorithm name must be valid for MessageDigest and must be a key in the
		// signer's OID map.
		byte[] md = encodeDigestInfo(algorithm, hash);

		// The application is selected first, so the MSE and PSO commands that follow run in its
		// context.
		token.selectApplication();
		// Picks the card key that the next signature command uses.
		token.cmds.mseSetDST(prKey.classAttributes.keyReference.getValue());
		return token.cmds.psoComputeDigitalSignature(md);
	}

	public AuthenticationInfo getAuthenticationInfo() throws IOException, ASN1Exception, PKCS15Exception,
			ChannelException {
		// A key without an authId has no authentication object, so null is returned instead of an
		// exception.
		if (prKey.commonObjectAttributes.authId == null){
			return null;
		}
		return token.getAuthenticationInfo(prKey.commonObjectAttributes.authId.getValue());
		
	}

	protected static byte[] getHashOIDforPKCS1(String algorithm) {
		try {
			// Reads the private static oidMap of RSADigestSigner through reflection. A missing
			// field, blocked access, or an unknown algorithm name (a null entry) all end up
			// wrapped in BCAccessException. Because that exception is not declared, it must be
			// unchecked.
			Field oidMap = RSADigestSigner.class.getDeclaredField("oidMap");
			oidMap.setAccessible(true);
			return ((ASN1ObjectIdentifier) ((Hashtable) oidMap.get(null)).get(algorithm)).getEncoded("DER");
		} catch (Exception e) {
			throw new BCAccessException(e);
		}
	}

	protected static byte[] encodeDigestInfo(String algorithm, byte[] hash) throws IOException, ASN1Exception {
		DigestInfo di = new DigestInfo();
		di.digestAlgorithm = new AlgorithmIdentifier();
		// The DER bytes from Bouncy Castle are parsed again into this library's own
		// ObjectIdentifier type.
		di.digestAlgorithm.algorithm = BERParser.parse(ObjectIdentifier.class, getHashOIDforPKCS1(algorithm));
		// The parameters field is set to an explicit NULL rather than left out.
		di.digestAlgorithm.parameters = Null.NULL;
		di.digest = new OctetString(hash);
		return DEREncoder.encode(di);
	}

	public  CertificateInfo getCertificateInfo()  throws IOException, ASN1Exception, PKCS15Exception,ChannelException{
		// The certificate is found through the key's iD, not its key reference.
		return token.getCertificateInfo(prKey.classAttributes.iD.getValue());
	}
}
