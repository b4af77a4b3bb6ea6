package com.c10n.scalibur;

/**
 * Base checked exception of this package; every constructor only forwards to Exception.
 */
public class SCaliburException extends Exception {

	/**
	 * Default constructor passes directly to the superclass.
	 */
	public SCaliburException() {
		super();
	}

	/**
	 * Constructor which takes a descriptive message and passes it directly to the superclass..
	 * 
	 * @param message
	 *            descriptive message
	 */
	public SCaliburException(String message) {
		super(message);
	}

	/**
	 * Constructor which takes a {@link Throwable} and passes it directly to the superclass.
	 * 
	 * @param cause
	 *            the causing {@link Throwable}.
	 */
	public SCaliburException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor which takes a descriptive message and a {@link Throwable} and passes them directly to the superclass.
	 * 
	 * @param message
	 *            descriptive message
	 * @param cause
	 *            the causing {@link Throwable}.
	 */
	public SCaliburException(String message, Throwable cause) {
		super(message, cause);
	}
}
