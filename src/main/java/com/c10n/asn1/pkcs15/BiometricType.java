/*
 * Choice between a fingerprint and an iris scan, the iris scan under context tag [0].
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.Choice;
import com.c10n.asn1.annotation.Tag;

public class BiometricType extends Choice {
	public Fingerprint fingerprint;
	
	@Tag(0xa0)
	public IrisScan irisScan;
}
