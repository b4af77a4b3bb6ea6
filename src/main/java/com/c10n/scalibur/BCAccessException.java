/*
 * An unchecked exception that takes a message, a cause or both, and has no no-argument
 * constructor.
 */
package com.c10n.scalibur;

public class BCAccessException extends RuntimeException {

	public BCAccessException(String msg) {
		super(msg);
	}

	public BCAccessException(Throwable cause) {
		super(cause);
	}

	public BCAccessException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
