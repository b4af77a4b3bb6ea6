/*
 * A SET OF that accepts any ASN1Object as an element, passing ASN1Object.class to SetOf.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.ASN1Object;

public class SetOfASN1Object extends SetOf<ASN1Object> {
	private static final long serialVersionUID = -6869540853100401305L;
	
	public SetOfASN1Object() {
		super(ASN1Object.class);
	}
}
