/*
 * A PinException subtype whose constructors pass the message and cause unchanged to PinException.
 */
package com.c10n.scalibur;

@SuppressWarnings("serial")
public class InvalidPinException extends PinException {
	public InvalidPinException() {
		super();
	}

	public InvalidPinException(String message) {
		super(message);
	}

	public InvalidPinException(Throwable cause) {
		super(cause);
	}

	public InvalidPinException(String message, Throwable cause) {
		super(message, cause);
	}
}
