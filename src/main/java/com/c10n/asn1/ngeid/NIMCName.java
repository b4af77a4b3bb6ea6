/*
 * Sequence of UTF8String name parts tagged 0x81 to 0x83. The first and last names are required,
 * and the middle name may be absent.
 */
package com.c10n.asn1.ngeid;

import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.Sequence;
import com.c10n.asn1.universal.UTF8String;

public class NIMCName extends Sequence{

	private static final long serialVersionUID = -958532995740296811L;
	
	@Tag(0x81) public UTF8String firstName;
	@Tag(0x82) @Optional public UTF8String middleName;
	@Tag(0x83) public UTF8String lastName;
	
}
