/*
 * Subclasses PinException with four pass-through constructors, so code catching PinException or
 * ChannelException receives it without extra handling.
 */
package com.c10n.scalibur;

@SuppressWarnings("serial")
public class PinRequestTimeoutException extends PinException {
	public PinRequestTimeoutException() {
		super();
	}

	public PinRequestTimeoutException(String message) {
		super(message);
	}

	public PinRequestTimeoutException(Throwable cause) {
		super(cause);
	}

	public PinRequestTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
