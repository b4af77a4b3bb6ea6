/*
 * A subtype of SCaliburException that takes a message, a cause or both, and has no no-argument
 * constructor.
 */
package com.c10n.scalibur;

public class CertificateNotFoundException extends SCaliburException {
	
	public CertificateNotFoundException(String msg) {
		super(msg);
	}

	public CertificateNotFoundException(Throwable cause) {
		super(cause);
	}

	public CertificateNotFoundException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
