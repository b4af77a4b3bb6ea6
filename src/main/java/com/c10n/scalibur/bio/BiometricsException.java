/*
 * Checked error type for biometrics operations, extending SCaliburException; each constructor
 * passes its message and cause unchanged to the parent.
 */
package com.c10n.scalibur.bio;

import com.c10n.scalibur.SCaliburException;

public class BiometricsException extends SCaliburException {
	private static final long serialVersionUID = 5145757217783525316L;

	public BiometricsException() {
		super();
	}

	public BiometricsException(String message) {
		super(message);
	}

	public BiometricsException(Throwable cause) {
		super(cause);
	}

	public BiometricsException(String message, Throwable cause) {
		super(message, cause);
	}

}
