/*
 * Wraps the BOOLEAN type (tag 1) as one content byte, storing true as 0xFF and false as 0x00.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Tag;

@Tag(1)
public class ASN1Boolean extends GenericPrimitive {
	private static final long serialVersionUID = -8480123427959565831L;

	public ASN1Boolean() {
	}
	
	public ASN1Boolean(boolean value) {
		if (value) {
			setValue(new byte[] { (byte) 0xFF });
		} else {
			setValue(new byte[] { (byte) 0x00 });
		}
	} 
	
	public boolean booleanValue() throws ASN1Exception {
		// Content of any length other than one byte is rejected, and on reading any nonzero byte
		// counts as true, so 0x01 also yields true.
		if (getLength() != 1) {
			throw new ASN1Exception("ASN1Boolean has wrong size");
		}
		return getValue()[0] != (byte) 0x00;
	}
}
