/*
 * Sequence of UTF8String address parts with context tags 0x81 to 0x84. The first address line and
 * the town are required, and the other two are optional.
 */
package com.c10n.asn1.ngeid;

import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.Sequence;
import com.c10n.asn1.universal.UTF8String;

public class NIMCAddress extends Sequence{

	private static final long serialVersionUID = 7756706197327736897L;
	
	@Tag(0x81) public UTF8String addressLine1;
	@Tag(0x82) @Optional public UTF8String addressLine2;
	@Tag(0x83) public UTF8String town;
	@Tag(0x84) @Optional public UTF8String postcode;

}
