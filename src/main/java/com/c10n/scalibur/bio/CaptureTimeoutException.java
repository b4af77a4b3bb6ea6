/*
 * Thrown by Scanner.capture(long) when no scan is taken within the timeout; each constructor
 * forwards message and cause unchanged.
 */
package com.c10n.scalibur.bio;

public class CaptureTimeoutException extends BiometricsException {
	private static final long serialVersionUID = 5728027149138310467L;

	public CaptureTimeoutException() {
		super();
	}

	public CaptureTimeoutException(String message) {
		super(message);
	}

	public CaptureTimeoutException(Throwable cause) {
		super(cause);
	}

	public CaptureTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

}
