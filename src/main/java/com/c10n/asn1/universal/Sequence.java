/*
 * Declares the constructed SEQUENCE type with tag 48 and inherits all behaviour from Constructed.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;

@Tag(48)
public class Sequence extends Constructed {
	private static final long serialVersionUID = 5405161405006344486L;

}
