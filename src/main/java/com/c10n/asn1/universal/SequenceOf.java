/*
 * Base for SEQUENCE OF collections tagged 48, where the element class given to the constructor
 * goes to CollectionOf and subclasses fix the element type.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.CollectionOf;
import com.c10n.asn1.annotation.Tag;

@Tag(48)
abstract public class SequenceOf<Type extends ASN1Object> extends CollectionOf<Type> {
	private static final long serialVersionUID = 7018215843063315532L;
	
	public SequenceOf(Class<Type> t) {
		super(t);
	}
}
