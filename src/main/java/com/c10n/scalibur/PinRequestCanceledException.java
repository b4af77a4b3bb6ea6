/*
 * Extends PinException without adding state. Its four constructors mirror the parent's, so a catch
 * of PinException covers it too.
 */
package com.c10n.scalibur;

@SuppressWarnings("serial")
public class PinRequestCanceledException extends PinException {
	public PinRequestCanceledException() {
		super();
	}

	public PinRequestCanceledException(String message) {
		super(message);
	}

	public PinRequestCanceledException(Throwable cause) {
		super(cause);
	}

	public PinRequestCanceledException(String message, Throwable cause) {
		super(message, cause);
	}
}
