package com.c10n.scalibur.bio.bdir;

/**
 * Exception wrapper type that indicates problems during the encoding process
 *
 *
 */
public class EncodingException extends Exception {
	private static final long serialVersionUID = -3704138530065808407L;

	public EncodingException() {
		super();
	}

	public EncodingException(String message) {
		super(message);
	}

	/**
	 * This is a checked type, and reflection and I/O failures in Constructed and Sequence arrive
	 * wrapped as its cause.
	 */
	public EncodingException(Throwable cause) {
		super(cause);
	}

	public EncodingException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
