/*
 * ASN.1 sequence holding an RSA public key's modulus and public exponent as integers.
 */
package com.c10n.asn1.pkcs1;

import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.Sequence;

public class RSAPublicKey extends Sequence {
	public ASN1Integer modulus;
	public ASN1Integer publicExponent;
}
