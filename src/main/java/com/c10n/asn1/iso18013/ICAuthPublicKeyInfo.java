/*
 * Sequence that pairs an optional integer key identifier with the public key info it describes.
 */
package com.c10n.asn1.iso18013;

import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.Sequence;
import com.c10n.asn1.x509.SubjectPublicKeyInfo;

public class ICAuthPublicKeyInfo extends Sequence {

	private static final long serialVersionUID = 3837946513467435542L;
	/**
	 * ICAuthPublicKeyInfoParam.checkOid compares against this constant to recognise the structure.
	 */
	public static final String id_ICAuth = "1.0.18013.3.3.1";
	@Optional
	public ASN1Integer keyIdentifier;
	public SubjectPublicKeyInfo icAuthPublicKey;
}
