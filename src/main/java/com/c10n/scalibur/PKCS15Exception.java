/*
 * A SCaliburException subtype with three forwarding constructors, each needing a message, a cause
 * or both.
 */
package com.c10n.scalibur;

@SuppressWarnings("serial")
public class PKCS15Exception extends SCaliburException {
	public PKCS15Exception(String message, Throwable cause) {
		super(message, cause);
	}

	public PKCS15Exception(String message) {
		super(message);
	}

	public PKCS15Exception(Throwable cause) {
		super(cause);
	}
}
