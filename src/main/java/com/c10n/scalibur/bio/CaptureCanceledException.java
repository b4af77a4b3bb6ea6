package com.c10n.scalibur.bio;

/**
 * Exception that is raised when a blocking capture was canceled
 * by calling Scanner.cancel() from another thread. 
 *
 */
public class CaptureCanceledException extends BiometricsException {
	private static final long serialVersionUID = -4920099004450547469L;

	/**
	 * It subclasses BiometricsException, so it fits capture()'s declared throws. Catch it before
	 * the base type to tell a cancel apart.
	 */
	public CaptureCanceledException() {
		super();
	}

	public CaptureCanceledException(String message) {
		super(message);
	}

	public CaptureCanceledException(Throwable cause) {
		super(cause);
	}

	public CaptureCanceledException(String message, Throwable cause) {
		super(message, cause);
	}

}
