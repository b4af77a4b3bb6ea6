/*
 * Parses a BER-encoded constructed structure and keeps the value of its first element tagged 0x80
 * as an unsigned integer length. getReadNe then turns that length into an expected response
 * length.
 */
package com.c10n.scalibur;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.GenericConstructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.cvc.UnsignedInteger;
import com.c10n.asn1.parser.BERParser;

import java.io.IOException;

public class FCP implements FCIType {
	GenericConstructed parsedFCP = null;
	/**
	 * Stays -1 until parse finds a 0x80 element, and parse never resets it, so a later parse
	 * without that tag keeps the old value.
	 */
	int length = -1;

	@Override
	public int getMask() {
		return Commands.FCI.FCP.mask;
	}

	@Override
	public void parse(byte[] data) throws IOException, ASN1Exception {
		parsedFCP = BERParser.parse(GenericConstructed.class, data);
		for (ASN1Object o : parsedFCP.getObjects()) {
			if (o.getDynamicTag().getTagCode() == 0x80) {
				GenericPrimitive p = (GenericPrimitive) o;
				length = new UnsignedInteger(p.getValue()).intValue();
				break;
			}
		}
	}

	public int getLength() {
		return length;
	}

	public int getReadNe() {
		// With no length this falls back to 256; a 0x80 value of 0x0120 gives 288.
		return (getLength() == -1) ? 256 : getLength();
	}
}
