/*
 * Base for SET OF collections tagged 49 and marked with @Sort, differing from SequenceOf only in
 * these annotations, while subclasses supply the element class.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.CollectionOf;
import com.c10n.asn1.annotation.Sort;
import com.c10n.asn1.annotation.Tag;

@Tag(49)
@Sort
abstract public class SetOf<Type extends ASN1Object> extends CollectionOf<Type> {
	private static final long serialVersionUID = 2060291675218331004L;

	public SetOf(Class<Type> t) {
		super(t);
	}
}
