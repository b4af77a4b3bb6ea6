/*
 * Adds no fields or behaviour to PinException. Each of its constructors forwards the message and
 * cause unchanged, so it is caught wherever PinException is.
 */
package com.c10n.scalibur;

@SuppressWarnings("serial")
public class PinRequestFailedException extends PinException {
	public PinRequestFailedException() {
		super();
	}

	public PinRequestFailedException(String message) {
		super(message);
	}

	public PinRequestFailedException(Throwable cause) {
		super(cause);
	}

	public PinRequestFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
