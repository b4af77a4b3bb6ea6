/*
 * Maps IA5String (tag 22) to Java text by encoding and decoding its content bytes as US-ASCII, and
 * replaces OctetString's hex display with that text.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.annotation.Tag;

import java.io.UnsupportedEncodingException;

@Tag(22)
public class IA5String extends OctetString {
	private static final long serialVersionUID = -4208921846876717697L;

	public IA5String() {
	}

	public IA5String(String string) throws UnsupportedEncodingException {
		setString(string);
	}

	public void setString(String string) throws UnsupportedEncodingException {
		value = string.getBytes("US-ASCII");
	}

	public String getString() throws UnsupportedEncodingException {
		return new String(value, "US-ASCII");
	}

	@Override
	public String toString() {
		try {
			// An unset value yields null instead of throwing, and a charset failure is rethrown
			// unchecked because toString cannot declare it.
			if (null == value) {
				return null;
			} else {
				return getString();
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

}
