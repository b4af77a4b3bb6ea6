/*
 * Constructed element tagged 32585 holding an object identifier and RSA or EC key parameters. The
 * identifier names both the key type and the signature algorithm, in one of two families: id_TA
 * when standardOID is true and id_pk otherwise. Constructors map a Java key and an algorithm name
 * to an identifier, and getAlgorithm and getKeyAlgorithm map it back. Parsing uses the
 * identifier's prefix to choose which parameter class reads the rest of the content. Each
 * getPublicKey overload delegates to the parameters with optional domain parameters and provider.
 */
package com.c10n.asn1.cvc;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.parser.Parser;
import com.c10n.asn1.universal.ObjectIdentifier;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

@Tag(32585)
public class CVPublicKey extends Constructed {

	private static final long serialVersionUID = 6556456293776880676L;

	public ObjectIdentifier objectIdentifier;

	public PublicKeyParam publicKeyParam;

	public static final String id_TA = "0.4.0.127.0.7.2.2.2";

	public static final String id_TA_RSA = id_TA + ".1";

	public static final String id_TA_ECDSA = id_TA + ".2";

	public static final String id_pk = "1.0.18013.3.1";

	public static final String id_pk_RSA = id_pk + ".2";

	public static final String id_pk_ECDSA = id_pk + ".3";

	/**
	 * Reads the identifier first because its prefix decides the parameter class; the chosen
	 * parameters then continue reading from the same parser. An identifier under neither the RSA
	 * nor the ECDSA branch of either family throws ASN1Exception.
	 */
	@Override
	public void constructFrom(Parser parser) throws ASN1Exception, IOException {
		objectIdentifier = parser.read().newASN1Object(ObjectIdentifier.class);

		String oidStr = objectIdentifier.toString();

		if (oidStr.startsWith(id_TA_RSA) || oidStr.startsWith(id_pk_RSA))
			publicKeyParam = new RSAPublicKeyParam();
		else if (oidStr.startsWith(id_TA_ECDSA) || oidStr.startsWith(id_pk_ECDSA))
			publicKeyParam = new ECPublicKeyParam();
		else
			throw new ASN1Exception("Unknown public key type.");

		publicKeyParam.constructFrom(parser);
	}
	
	/**
	 * The identifier is mandatory and written first. Parameters follow only when set, so an
	 * instance with null parameters encodes as the identifier alone.
	 */
	@Override
	public void encodeTo(Encoder encoder) throws IOException, ASN1Exception {
		if (objectIdentifier == null)
			throw new ASN1Exception("objectIdentifier is null and not optional");

		encoder.write(objectIdentifier);
		
		if (publicKeyParam != null)
			publicKeyParam.encodeTo(encoder);
	}

	public CVPublicKey() {
	}

	/**
	 * Converts the key first with getPublicKeyParam; compressed is only used for EC keys.
	 */
	public CVPublicKey(PublicKey key, String algorithm, boolean compressed,
			boolean standardOID) throws ASN1Exception, IOException {
		this(algorithm, getPublicKeyParam(key, compressed), standardOID);
	}

	public CVPublicKey(PublicKey key, String algorithm, boolean compressed)
			throws ASN1Exception, IOException {
		this(algorithm, getPublicKeyParam(key, compressed), true);
	}

	/**
	 * Algorithm names match case-insensitively, and each maps to one arc under id_TA when
	 * standardOID is true or under id_pk otherwise. For example, an EC key with "sha256withecdsa"
	 * gives id_TA_ECDSA + ".3", or id_pk_ECDSA + ".32" without the standard flag. Unsupported
	 * pairs of name and key type throw ASN1Exception, and publicKeyParam is already assigned when
	 * that happens.
	 */
	public CVPublicKey(String algorithm, PublicKeyParam publicKeyParam,
			boolean standardOID) throws ASN1Exception, IOException {
		this.publicKeyParam = publicKeyParam;

		if (publicKeyParam instanceof ECPublicKeyParam) {
			if (algorithm.equalsIgnoreCase("SHA1")
					|| algorithm.equalsIgnoreCase("SHA1withECDSA")
					|| algorithm.equalsIgnoreCase("ECDSA")) {
				if (standardOID) {
					objectIdentifier = new ObjectIdentifier(id_TA_ECDSA + ".1");
				} else {
					objectIdentifier = new ObjectIdentifier(id_pk_ECDSA + ".30");
				}
			} else if (algorithm.equalsIgnoreCase("SHA224")
					|| algorithm.equalsIgnoreCase("SHA224withECDSA")) {
				if (standardOID) {
					objectIdentifier = new ObjectIdentifier(id_TA_ECDSA + ".2");
				} else {
					objectIdentifier = new ObjectIdentifier(id_pk_ECDSA + ".31");
				}
			} else if (algorithm.equalsIgnoreCase("SHA256")
					|| algorithm.equalsIgnoreCase("SHA256withECDSA")) {
				if (standardOID) {
					objectIdentifier = new ObjectIdentifier(id_TA_ECDSA + ".3");
				} else {
					objectIdentifier = new ObjectIdentifier(id_pk_ECDSA + ".32");
				}
			} else if (algorithm.equalsIgnoreCase("SHA512")
					|| algorithm.equalsIgnoreCase("SHA512withECDSA")) {
				// SHA-512 exists only in the id_TA family, so the alternative family rejects it.
				if (standardOID)
					objectIdentifier = new ObjectIdentifier(id_TA_ECDSA + ".5");
				else
					throw new ASN1Exception(algorithm
							+ " with EC public key is not supported");
			} else {
				throw new ASN1Exception(algorithm
						+ " with EC public key is not supported");
			}
		} else if (publicKeyParam instanceof RSAPublicKeyParam) {
			if (algorithm.equalsIgnoreCase("SHA1") || algorithm.equalsIgnoreCase("SHA1withRSA")) {
				// RSASA-PKCS1-v1_5 with SHA-1
				if (standardOID) {
					objectIdentifier = new ObjectIdentifier(id_TA_RSA + ".1");
				} else {
					objectIdentifier = new ObjectIdentifier(id_pk_RSA + ".20");
				}
			} else if (algorithm.equalsIgnoreCase("SHA256") || algorithm.equalsIgnoreCase("SHA256withRSA")) {
				// RSASA-PKCS1-v1_5 with SHA-256
				if (standardOID) {
					objectIdentifier = new ObjectIdentifier(id_TA_RSA + ".2");
				} else {
					objectIdentifier = new ObjectIdentifier(id_pk_RSA + ".21");
				}
			} else if (algorithm.equalsIgnoreCase("SHA1withRSAandMGF1")) {
				// RSASA-PSS with SHA-1
				if (standardOID) {
					objectIdentifier = new ObjectIdentifier(id_TA_RSA + ".3");
				} else {
					objectIdentifier = new ObjectIdentifier(id_pk_RSA + ".22");
				}
			} else if (algorithm.equalsIgnoreCase("SHA256withRSAandMGF1")) {
				// RSASA-PSS with SHA-256
				if (standardOID) {
					objectIdentifier = new ObjectIdentifier(id_TA_RSA + ".4");
				} else {
					objectIdentifier = new ObjectIdentifier(id_pk_RSA + ".23");
				}
			} else {
				throw new ASN1Exception(algorithm + " with RSA public key is not supported");
			}
		} else {
			throw new ASN1Exception("Public key type is not supported.");
		}
	}

	/**
	 * Picks the parameter class by the key's interface; a key implementing neither ECPublicKey nor
	 * RSAPublicKey throws ASN1Exception.
	 */
	public static PublicKeyParam getPublicKeyParam(PublicKey key, boolean compression) throws ASN1Exception, IOException {
		if (key instanceof ECPublicKey)
			return new ECPublicKeyParam((ECPublicKey) key, compression);
		else if (key instanceof RSAPublicKey)
			return new RSAPublicKeyParam((RSAPublicKey) key);

		throw new ASN1Exception("Public key is not supported");
	}

	public PublicKey getPublicKey() throws ASN1Exception, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException  {
		return publicKeyParam.getPublicKey(null, (Provider) null);
	}

	/**
	 * Security.getProvider returns null for a provider name that is not installed, and that null
	 * is passed on exactly as getPublicKey() passes it.
	 */
	public PublicKey getPublicKey(String providerName) throws ASN1Exception , NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
		return publicKeyParam.getPublicKey(null, Security.getProvider(providerName));
	}

	public PublicKey getPublicKey(Provider provider) throws ASN1Exception ,
			NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException  {
		return publicKeyParam.getPublicKey(null, provider);
	}

	public PublicKey getPublicKey(AlgorithmParameterSpec domainParams) throws ASN1Exception , NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
		return publicKeyParam.getPublicKey(domainParams, (Provider) null);
	}

	public PublicKey getPublicKey(AlgorithmParameterSpec domainParams, String providerName) throws ASN1Exception , NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException {
		return publicKeyParam.getPublicKey(domainParams, Security.getProvider(providerName));
	}

	public PublicKey getPublicKey(AlgorithmParameterSpec domainParams, Provider provider)
			throws ASN1Exception , NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
		return publicKeyParam.getPublicKey(domainParams, provider);
	}

	/**
	 * Needs an exact identifier match, unlike the prefix tests in getKeyAlgorithm and
	 * constructFrom, so it inverts the constructor's table. For example, id_pk_RSA + ".22" gives
	 * "SHA1withRSAandMGF1", and identifiers outside the table throw ASN1Exception.
	 */
	public String getAlgorithm() throws ASN1Exception {
		String algorithmStr = objectIdentifier.toString();
	
		if (algorithmStr.equals(CVPublicKey.id_TA_ECDSA + ".1") || algorithmStr.equals(CVPublicKey.id_pk_ECDSA + ".30"))
			return "SHA1withECDSA";
		else if (algorithmStr.equals(CVPublicKey.id_TA_ECDSA + ".2") || algorithmStr.equals(CVPublicKey.id_pk_ECDSA + ".31"))
			return "SHA224withECDSA";
		else if (algorithmStr.equals(CVPublicKey.id_TA_ECDSA + ".3") || algorithmStr.equals(CVPublicKey.id_pk_ECDSA + ".32"))
			return "SHA256withECDSA";
		else if (algorithmStr.equals(CVPublicKey.id_TA_ECDSA + ".5"))
			return "SHA512withECDSA";
		else if (algorithmStr.equals(CVPublicKey.id_TA_RSA + ".1") || algorithmStr.equals(CVPublicKey.id_pk_RSA + ".20"))
			return "SHA1withRSA";
		else if (algorithmStr.equals(CVPublicKey.id_TA_RSA + ".2") || algorithmStr.equals(CVPublicKey.id_pk_RSA + ".21"))
			return "SHA256withRSA";
		else if (algorithmStr.equals(CVPublicKey.id_TA_RSA + ".3") || algorithmStr.equals(CVPublicKey.id_pk_RSA + ".22"))
			return "SHA1withRSAandMGF1";
		else if (algorithmStr.equals(CVPublicKey.id_TA_RSA + ".4") || algorithmStr.equals(CVPublicKey.id_pk_RSA + ".23"))
			return "SHA256withRSAandMGF1";
		
		throw new ASN1Exception("Unknown algorithm oid");
	}
			
	/**
	 * Tests prefixes only, so any identifier below an ECDSA or RSA arc of either family gives "EC"
	 * or "RSA" without checking the hash arc.
	 */
	public String getKeyAlgorithm() throws ASN1Exception {
		String oidStr = objectIdentifier.toString();

		if (oidStr.startsWith(id_TA_ECDSA) || oidStr.startsWith(id_pk_ECDSA))
			return "EC";
		else if (oidStr.startsWith(id_TA_RSA) || oidStr.startsWith(id_pk_RSA))
			return "RSA";
		else
			throw new ASN1Exception("Unknown algorithm oid");
	}

	/**
	 * Expects both fields to be set. The identifier is dumped indented two extra spaces, while the
	 * parameters print their own content under the unchanged prefix.
	 */
	@Override
	public void dumpContent(PrintWriter out, String prefix) throws ASN1Exception {
		out.println();
		objectIdentifier.dump(out, prefix + "  ", "objectIdentifier", null);
		publicKeyParam.dumpConstructedContent(out, prefix);
	}
}
