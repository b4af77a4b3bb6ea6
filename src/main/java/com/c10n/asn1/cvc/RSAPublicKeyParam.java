/*
 * Carries an RSA public key as two unsigned-integer fields, built from an RSAPublicKey or filled
 * by decoding, and turns them back into a JCA PublicKey.
 */
package com.c10n.asn1.cvc;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.annotation.Tag;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

/**
 * Public RSA key parameters
 */
public class RSAPublicKeyParam extends PublicKeyParam {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -864881217922795889L;

	/**
	 * Composite modulus
	 */
	@Tag(129)
	public UnsignedInteger compositeModulus;

	/**
	 * Public exponent
	 */
	@Tag(130)
	public UnsignedInteger publicExponent;

	/**
	 * Default constructor
	 */
	public RSAPublicKeyParam() {
	}

	/**
	 * Create a new public key parameters structure
	 *
	 * @param publicKey
	 *            Public RSA key to encode
	 */
	public RSAPublicKeyParam(RSAPublicKey publicKey) throws ASN1Exception {
		// UnsignedInteger rejects negative values and drops the sign byte BigInteger adds, so a
		// 2048-bit modulus becomes 256 bytes rather than 257.
		compositeModulus = new UnsignedInteger(publicKey.getModulus());
		publicExponent = new UnsignedInteger(publicKey.getPublicExponent());
	}

	@Override
	public PublicKey getPublicKey(AlgorithmParameterSpec parameterSpec, @SuppressWarnings("hiding") Provider provider)
		throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, ASN1Exception {

		// The parameter spec and provider arguments are not read here; the default RSA factory is
		// used, and both byte arrays are read as positive.
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePublic(new RSAPublicKeySpec(compositeModulus.getBigInteger(), publicExponent.getBigInteger()));

	}

}
