/*
 * Data object under tag 0x61 whose only required member is the aid primitive at 0x4F; every other
 * member is optional.
 */
package com.c10n.asn1.iso7816;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;

@Tag( 0x61 )
public class DO61 extends Constructed {

	private static final long serialVersionUID = -8706178245305868926L;

	@Tag( 0x4f ) public GenericPrimitive aid;
	@Tag( 0x50 ) @Optional public GenericPrimitive label;
	@Tag( 0x51 ) @Optional public GenericPrimitive fileReference;
	@Tag( 0x52 ) @Optional public GenericPrimitive commandAPDU;
	/**
	 * Unlike its neighbours, discretionaryData is typed as a general ASN1Object, and url uses the
	 * two-byte tag 0x5F50.
	 */
	@Tag( 0x53 ) @Optional public ASN1Object discretionaryData;
	@Tag( 0x5f50 ) @Optional public GenericPrimitive url;
}
