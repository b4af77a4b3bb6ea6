/*
 * Choice of how an object's value is stored: an untagged referenced value, or explicit tags [0] to
 * [2] for an untyped direct value, a protected reference and enveloped data.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.Choice;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Tag;

public class ObjectValue extends Choice {
	public ReferencedValue indirect;
	
	@Tag(0xa0)
	@Explicit
	public ASN1Object direct;
	
	@Tag(0xa1)
	@Explicit
	public ReferencedValue indirect_protected;
	
	@Tag(0xa2)
	@Explicit
	public EnvelopedData direct_protected;
}
