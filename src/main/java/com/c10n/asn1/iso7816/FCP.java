package com.c10n.asn1.iso7816;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;

/** 
 * An extract from File Control Information (iso7816-4)
 */
@Tag( 0x62 )
public class FCP extends Constructed {

	private static final long serialVersionUID = -50725121043866181L;
	
	/**
	 * Only fileType and accessRules are mandatory. Tag 0x81, named in the note below, has no field
	 * in this class.
	 */
	@Tag( 0x80 ) @Optional public GenericPrimitive fileSize;//In the TLV tree, data objects coded on '0x80' or '0x81' shall be mutually exclusive.
	@Tag( 0x82 ) public GenericPrimitive fileType;
	@Tag( 0x83 ) @Optional public GenericPrimitive fileID;
	@Tag( 0x84 ) @Optional public GenericPrimitive dFName;
	@Tag( 0x86 ) public GenericPrimitive accessRules;
	@Tag( 0x88 ) @Optional public GenericPrimitive shortFileID;
	@Tag( 0x8A ) @Optional public GenericPrimitive lifeCycleStatus;
}
