package com.c10n.asn1.cvc;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.Constructed;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

/**
 * Generic public key parameters class
 */
public abstract class PublicKeyParam extends Constructed {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 3912438249096846843L;

	/**
	 * Get public key
	 *
	 * @param parameterSpec
	 *            Parameter spec in case spec is omissible
	 * @param provider
	 *            Provider for underlying algorithm
	 * @return Public key
	 */
	public abstract PublicKey getPublicKey(AlgorithmParameterSpec parameterSpec, Provider provider)
		throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, ASN1Exception;

	/**
	 * Check if parameter spec is missing
	 *
	 * @return True if parameter spec is missing
	 */
	public boolean isParameterSpecMissing() {
		// By default a key carries all of its parameters. Subclasses that can omit them override
		// this.
		return false;
	}

	/**
	 * Check if parameter spec is omissible
	 *
	 * @return True if parameter spec is omissible
	 */
	public boolean isParameterSpecOmissible() {
		// Only subclasses overriding this, such as the EC one, may be used without embedded
		// parameters.
		return false;
	}

	/**
	 * Get parameter spec
	 *
	 * @return Parameter spec or null if the spec does not exist
	 * @throws ASN1Exception
	 *             Failed to decode or parameter is missing
	 */
	public AlgorithmParameterSpec getParameterSpec() throws ASN1Exception {
		// Null means this key type has no separate domain parameters.
		return null;
	}

	/**
	 * Compare domain parameters
	 *
	 * @param keyParams
	 *            Key parameters
	 * @return True if domain parameters are equal
	 * @throws ASN1Exception
	 *             Failed to decode
	 */
	public boolean compareDomainParameter(PublicKeyParam keyParams) throws ASN1Exception {
		if (keyParams == null) {
			return false;
		}

		// The classes should be the same
		if (getClass() != keyParams.getClass()) {
			return false;
		}

		// With no domain parameters to compare, any two instances of the same class match.
		return true;
	}

}
