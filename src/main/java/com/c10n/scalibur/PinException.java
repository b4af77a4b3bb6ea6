/*
 * The ChannelException subtype that the PIN-related exceptions in this package extend; its
 * constructors only forward the message and cause.
 */
package com.c10n.scalibur;

@SuppressWarnings("serial")
public class PinException extends ChannelException {
	public PinException() {
		super();
	}

	public PinException(String message) {
		super(message);
	}

	public PinException(Throwable cause) {
		super(cause);
	}

	public PinException(String message, Throwable cause) {
		super(message, cause);
	}
}
