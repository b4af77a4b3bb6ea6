/*
 * Declares a constructed SET type with tag 49, leaving all content handling to Constructed.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;

@Tag(49)
public class ASN1Set extends Constructed {
	private static final long serialVersionUID = -1835872784735307779L;
	
}
