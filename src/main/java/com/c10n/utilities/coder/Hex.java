package com.c10n.utilities.coder;

import java.io.IOException;

/**
 * Hexadecimal text of byte arrays: two upper case digits a byte.
 */
public final class Hex {

	static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private Hex() {
	}

	/**
	 * Encodes the bytes without separator, e.g. "00A4".
	 */
	public static String encode(byte[] data) {
		return encode(data, "");
	}

	/**
	 * Encodes the bytes with the separator between two bytes, e.g. "00 A4" for " ".
	 *
	 * @return the text, or null for null data
	 */
	public static String encode(byte[] data, String separator) {
		if (null == data) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (0 < i) {
				sb.append(separator);
			}
			sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * An object whose toString encodes the bytes, so that a log line that is not written costs
	 * no encoding.
	 */
	public static Object encodeLazy(final byte[] data, final String separator) {
		return new Object() {
			@Override
			public String toString() {
				return encode(data, separator);
			}
		};
	}

	/**
	 * Decodes pairs of hex digits of either case; white space is skipped.
	 *
	 * @throws IOException on an odd number of digits or a character that is no hex digit
	 */
	public static byte[] decode(String text) throws IOException {
		String digits = text.replaceAll("\\s", "");
		if (0 != digits.length() % 2) {
			throw new IOException("odd number of hex digits");
		}
		byte[] data = new byte[digits.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(digits.charAt(2 * i), 16);
			int low = Character.digit(digits.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IOException("not a hex digit in " + text);
			}
			data[i] = (byte) ((high << 4) | low);
		}
		return data;
	}
}
