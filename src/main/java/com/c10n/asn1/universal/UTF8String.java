/*
 * Converts UTF8String (tag 12) content between Java text and bytes using UTF-8, so characters
 * outside ASCII take several bytes each, and printing shows text rather than hex.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.annotation.Tag;

import java.io.UnsupportedEncodingException;

@Tag(12)
public class UTF8String extends OctetString {
	private static final long serialVersionUID = -4208921846876717697L;

	public UTF8String() {
	}

	public UTF8String(String string) throws UnsupportedEncodingException {
		setString(string);
	}

	public void setString(String string) throws UnsupportedEncodingException {
		value = string.getBytes("UTF-8");
	}

	public String getString() throws UnsupportedEncodingException {
		return new String(value, "UTF-8");
	}

	@Override
	public String toString() {
		try {
			// Returns null when no value is set, and wraps a charset failure unchecked because
			// toString cannot throw checked exceptions.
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
