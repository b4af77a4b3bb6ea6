package com.c10n.asn1.cvc;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.interfaces.DHPublicKey;

import org.bouncycastle.jcajce.spec.DHDomainParameterSpec;

/**
 * DH public key
 */
public class DHPublicKeyParam extends PublicKeyParam {

	/**
	 * Prime modulus (P)
	 */
	@Tag(129)
	@Optional
	public UnsignedInteger primeModulus;

	/**
	 * Sub group order (Q)
	 */
	@Tag(130)
	@Optional
	public UnsignedInteger subGroupOrder;

	/**
	 * Generator (G)
	 */
	@Tag(131)
	@Optional
	public UnsignedInteger generator;

	/**
	 * Public value (Y)
	 */
	@Tag(132)
	public UnsignedInteger publicValue;

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -2709456852277988756L;

	@Override
	public PublicKey getPublicKey(AlgorithmParameterSpec parameterSpec, @SuppressWarnings("hiding") Provider provider)
		throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, ASN1Exception {

		// FIXME Implementation needed
		return null;

	}

	/**
	 * Create a new public DH key parameters structure
	 *
	 * @param publicKey
	 *            Public DH key to encode
	 * @param includeDomainParams
	 *            Include domain parameters
	 */
	public DHPublicKeyParam(DHPublicKey publicKey, boolean includeDomainParams) throws ASN1Exception {
		// Y is always written because it is the only non-optional field. getParams() is read only
		// when domain parameters are requested.
		publicValue = new UnsignedInteger(publicKey.getY());

		// Without domain parameters, tags 129 to 131 stay null and are left out as optional.
		if (includeDomainParams) {
			generator = new UnsignedInteger(publicKey.getParams().getG());
			// Q is known only from domain parameters that carry it; otherwise it is left out.
			if (publicKey.getParams() instanceof DHDomainParameterSpec) {
				subGroupOrder = new UnsignedInteger(((DHDomainParameterSpec) publicKey.getParams()).getQ());
			}
			primeModulus = new UnsignedInteger(publicKey.getParams().getP());
		}
	}

}
