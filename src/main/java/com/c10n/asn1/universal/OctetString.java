/*
 * Holds an OCTET STRING (tag 4) as raw bytes, storing the given array directly, and toString
 * passes a space as the separator to Hex.encode.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.InnerTag;
import com.c10n.asn1.annotation.Tag;
import com.c10n.utilities.coder.Hex;

@Tag(4)
@InnerTag(4)
public class OctetString extends GenericPrimitive {
	private static final long serialVersionUID = 4031683780574749305L;

	public OctetString() {
	}

	public OctetString(byte[] bytes) {
		this.value = bytes;
	}

	@Override
	public String toString() {
		return Hex.encode(value, " ");
	}
}
