/*
 * Declares the ENUMERATED type with tag 10 and keeps its content bytes as GenericPrimitive stores
 * them.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Tag;

@Tag(10)
public class Enumerated extends GenericPrimitive {
	private static final long serialVersionUID = 4795654174968671230L;

}
