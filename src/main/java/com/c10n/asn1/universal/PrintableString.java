/*
 * Maps PrintableString (tag 19) content to Java text through US-ASCII, and GeneralizedTime
 * inherits these conversions.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.annotation.Tag;

import java.io.UnsupportedEncodingException;

@Tag(19)
public class PrintableString extends OctetString {
	private static final long serialVersionUID = -4208921846876717697L;

	public PrintableString() {
	}

	public PrintableString(String string) throws UnsupportedEncodingException {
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
			// An unset value prints as null, and a charset failure is rethrown unchecked because
			// toString cannot declare it, which also applies to GeneralizedTime.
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
