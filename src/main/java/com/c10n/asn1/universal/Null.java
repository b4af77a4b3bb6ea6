/*
 * Represents NULL (tag 5) with empty content, and the shared NULL instance can be reused wherever
 * that value is needed.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Tag;

@Tag(5)
public class Null extends GenericPrimitive {
	public static final Null NULL = new Null();

	private static final long serialVersionUID = -813359408732938063L;

	public Null() {
		value = new byte[0];
	}
}
