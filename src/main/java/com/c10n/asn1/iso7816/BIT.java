/*
 * Template under tag 0x7F60 whose members are all optional: two primitives and a nested BHT, which
 * is tagged 0xA1 here.
 */
package com.c10n.asn1.iso7816;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;

@Tag( 0x7F60 )
public class BIT extends Constructed {

	private static final long serialVersionUID = -9079053093858354439L;
	
	@Tag(0x80)	@Optional 
	public GenericPrimitive algorithmReference;
	@Tag(0x83)	@Optional 
	public GenericPrimitive referenceDataQualifier;
	@Tag(0xA1)	@Optional 
	public BHT bHT;
}
