/*
 * A SEQUENCE OF whose elements may be any ASN1Object, passing ASN1Object.class as the element
 * class.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.ASN1Object;

public class SequenceOfASN1Object extends SequenceOf<ASN1Object> {
	private static final long serialVersionUID = -2922926472329240887L;
	
	public SequenceOfASN1Object() {
		super(ASN1Object.class);
	}
}
