/*
 * Key format template under tag 0x62, the same outer tag FCP uses. type, oID and accessRules are
 * required, and the remaining members are optional.
 */
package com.c10n.asn1.iso7816;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;

/** 
 * The (private) key format according to iso7816-15
 * <strong>search '@Tag' to make adaptions just where needed</strong>
 */
@Tag( 0x62 )
public class DOCP extends Constructed {

	private static final long serialVersionUID = 9088907841054529251L;

	@Tag( 0x80 ) @Optional public GenericPrimitive keySize;
	@Tag( 0x82 ) public GenericPrimitive type;
	@Tag( 0x83 ) public GenericPrimitive oID;
	@Tag( 0x86 ) public GenericPrimitive accessRules;
	
	@Tag( 0x9A ) @Optional public GenericPrimitive maxTries;
	@Tag( 0x9B ) @Optional public GenericPrimitive remainingTries;
	@Tag( 0x9E ) @Optional public GenericPrimitive nonRepFlag;

	/**
	 * a1 is kept as a generic Constructed, so its inner members are not mapped to named fields.
	 */
	@Tag( 0xA1 ) @Optional public Constructed a1;
}
