package com.c10n.asn1.cvc;

import com.c10n.asn1.universal.OctetString;

import java.io.UnsupportedEncodingException;

/**
 * Cerification authority reference base class
 */
public class CharacterString extends OctetString {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 2810127796379916453L;

	// Default constructor
	public CharacterString() {
		super();
	}

	/**
	 * Create a new character string
	 *
	 * @param string
	 *            String value
	 * @throws UnsupportedEncodingException
	 *             Failed to encode string to byte array
	 */
	public CharacterString(String string) throws UnsupportedEncodingException {
		setString(string);
	}

	/**
	 * Set string
	 *
	 * @param string
	 *            String to set
	 * @throws UnsupportedEncodingException
	 *             Failed to encode string
	 */
	public void setString(String string) throws UnsupportedEncodingException {
		// ISO-8859-1 is one byte per character, so the byte length equals the string length. A
		// null string throws NullPointerException.
		value = string.getBytes("ISO-8859-1");
	}

	/**
	 * Get reference
	 *
	 * @return Reference
	 * @throws UnsupportedEncodingException
	 *             Failed to decode reference
	 */
	public String getString() throws UnsupportedEncodingException {
		// Uses the same charset as setString, so the bytes round-trip exactly.
		return new String(value, "ISO-8859-1");
	}

	@Override
	public String toString() {
		try {
			// An unset value gives null rather than an exception. Every Java platform must support
			// ISO-8859-1.
			if (value == null) {
				return null;
			} else {
				return getString();
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

}
