/*
 * Signs data with a key in a card key slot. The message is first hashed on the host, with the
 * digest chosen from the signature algorithm name; for RSA names the hash is wrapped in a DER
 * DigestInfo, while for EC and DSA names it stays raw. Then, inside one exclusive section, the PIN
 * is verified when one is set, the slot is selected and the prepared bytes are signed with a
 * one-byte algorithm identifier. The static helpers match names case-insensitively and throw
 * ChannelException for names they do not know.
 */
package com.c10n.scalibur.card.kobj;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.pkcs15.DigestInfo;
import com.c10n.asn1.universal.Null;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.x509.AlgorithmIdentifier;
import com.c10n.scalibur.BCAccessException;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.AbstractCard;
import com.c10n.scalibur.card.pin.IgnoreSpePinCallback;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.profile.Pin;
import com.c10n.scalibur.profile.Spe;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A key-object signer, to create digital signatures.
 */
public class Signer extends KeyObjectOperation {

	final Logger logger = LoggerFactory.getLogger(Signer.class);

	protected Signer(AbstractCard card, Pin pin, AbstractKeyObject ko) {
		super(card, pin, ko);
	}

	/**
	 *
	 * @param callback
	 *            callback to get the PIN
	 * @param signatureAlgorithm
	 *            signature algorithm name
	 * @apiNote RSA and EC are supported
	 * @throws ChannelException
	 */
	public byte[] sign(byte[] tbs, String signatureAlgorithm, AlgorithmParameterSpec params,
			PinCallback callback) throws ChannelException {
		// Hashing happens before the exclusive section and before any PIN prompt, so a name that
		// getHashAlg or getAlg rejects fails without touching the card.
		byte[] toBeSigned = createTbs(tbs, signatureAlgorithm);
		try (AbstractCard.Exclusive excl = ctx.exclusive(true)) {

			if (null != pin) {
				Spe spe = useSpe(pin);
				if (callback instanceof IgnoreSpePinCallback || null == spe
						|| !spe.isVerifySupported()) {
					// The callback supplies the PIN while the exclusive section is ended; the
					// section is begun again before verify.
					excl.end(false);
					try (PinCallback.PinValue pv = callback.getPin()) {
						excl.begin(true);
						logger.debug("verify PIN");
						pin.verify(pv.getValue());
					} catch (SCaliburException e) {
						throw new ChannelException(e);
					}
				} else {
					logger.debug("verify PIN with SPE");
					spe.verify();
				}
			}
			// The slot is selected before signing; the identifier byte below comes from the same
			// signatureAlgorithm used for hashing.
			keyObject.getProfileKeySlot().select();
			return keyObject.getProfileKeySlot().sign(toBeSigned,
					getSignatureAlgorithmIdentifier(signatureAlgorithm));

		} catch (RuntimeException | ChannelException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ChannelException(ex);
		}
	}

	/**
	 * Example: SHA256withRSA hashes with SHA-256 into 32 bytes and returns their DigestInfo
	 * encoding, while SHA256withECDSA returns the 32 bytes as they are. Unknown names, or a digest
	 * the provider lacks, end in ChannelException.
	 */
	public static byte[] createTbs(byte[] tbs, String signatureAlgorithm)
			throws ChannelException {
		try {
			String algorithm = getHashAlg(signatureAlgorithm);
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			byte[] hash = digest.digest(tbs);
			if (getAlg(signatureAlgorithm).equals("RSA")) {
				return encodeDigestInfo(algorithm, hash);
			} else {
				return hash;
			}
		} catch (NoSuchAlgorithmException | IOException | ASN1Exception ex) {
			throw new ChannelException("creation of hash failed.", ex);
		}
	}

	/**
	 * Reads the private static oidMap of BouncyCastle's RSADigestSigner by reflection and returns
	 * the DER encoding of the OID stored under the hash name. Any failure, including a name with
	 * no entry, is rethrown as BCAccessException.
	 */
	private static byte[] getHashOIDforPKCS1(String algorithm) {
		try {
			Field oid = RSADigestSigner.class.getDeclaredField("oidMap");
			oid.setAccessible(true);
			Hashtable t = (Hashtable) oid.get(null);
			ASN1ObjectIdentifier obj = (ASN1ObjectIdentifier) t.get(algorithm);
			return obj.getEncoded("DER");
		} catch (Exception ex) {
			throw new BCAccessException(ex);
		}
	}

	/**
	 * Returns the key family of a signature algorithm name; createTbs uses it only to decide
	 * whether to build a DigestInfo.
	 */
	private static String getAlg(String signatureAlgorithm) throws ChannelException {
		switch (signatureAlgorithm.toLowerCase()) {
		case "sha1withecdsa":
		case "sha224withecdsa":
		case "sha256withecdsa":
		case "sha384withecdsa":
		case "sha512withecdsa":
			return "EC";
		case "md2withrsa":
		case "md5withrsa":
		case "sha1withrsa":
		case "sha224withrsa":
		case "sha256withrsa":
		case "sha384withrsa":
		case "sha512withrsa":
			return "RSA";
		case "sha1withdsa":
			return "DSA";
		default:
			throw new ChannelException("unable to determine hash algorithm");
		}
	}

	/**
	 * Maps a signature algorithm name to the JCA digest name used both for MessageDigest and for
	 * the oidMap lookup.
	 */
	private static String getHashAlg(String signatureAlgorithm) throws ChannelException {
		switch (signatureAlgorithm.toLowerCase()) {
		case "sha1withdsa":
		case "sha1withecdsa":
		case "sha1withrsa":
			return "SHA-1";
		case "md2withrsa":
			return "MD2";
		case "md5withrsa":
			return "MD5";
		case "sha224withecdsa":
		case "sha224withrsa":
			return "SHA-224";
		case "sha256withecdsa":
		case "sha256withrsa":
			return "SHA-256";
		case "sha384withecdsa":
		case "sha384withrsa":
			return "SHA-384";
		case "sha512withecdsa":
		case "sha512withrsa":
			return "SHA-512";
		default:
			throw new ChannelException("unable to determine hash algorithm");
		}
	}

	/**
	 * Returns 0x04 for the ECDSA names and 0x09 for the RSA names, bare ecdsa and rsa included.
	 * Sha1withdsa has no case here, so signing with it throws after the PIN step.
	 */
	public static byte[] getSignatureAlgorithmIdentifier(String signatureAlgorithm)
			throws ChannelException {
		switch (signatureAlgorithm.toLowerCase()) {
		case "ecdsa":
		case "sha1withecdsa":
		case "sha224withecdsa":
		case "sha256withecdsa":
		case "sha384withecdsa":
		case "sha512withecdsa":
			return new byte[] { 0x04 };
		case "rsa":
		case "md2withrsa":
		case "md5withrsa":
		case "sha1withrsa":
		case "sha224withrsa":
		case "sha384withrsa":
		case "sha512withrsa":
		case "sha256withrsa":
			return new byte[] { 0x09 };
		default:
			throw new ChannelException(
					"unable to determine SignatureAlgorithmIdentifier");
		}
	}

	/**
	 * hashAlgorithm is a hash name from getHashAlg, not a signature algorithm name.
	 */
	private static byte[] encodeDigestInfo(String hashAlgorithm, byte[] hash)
			throws IOException, ASN1Exception {
		// The OID bytes from BouncyCastle are parsed back into an ObjectIdentifier and paired with
		// NULL parameters before DER encoding.
		DigestInfo digestInfo = new DigestInfo();
		digestInfo.digestAlgorithm = new AlgorithmIdentifier();
		digestInfo.digestAlgorithm.algorithm = BERParser.parse(ObjectIdentifier.class,
				getHashOIDforPKCS1(hashAlgorithm));
		digestInfo.digestAlgorithm.parameters = Null.NULL;
		digestInfo.digest = new OctetString(hash);
		return DEREncoder.encode(digestInfo);
	}
}
