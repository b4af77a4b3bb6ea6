package com.c10n.utilities.coder;

/**
 * Base64 text of byte arrays (RFC 4648, with padding, one line).
 */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
