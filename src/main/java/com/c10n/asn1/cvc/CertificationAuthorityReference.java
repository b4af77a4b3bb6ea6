package com.c10n.asn1.cvc;

import com.c10n.asn1.annotation.Tag;

import java.io.IOException;

/**
 * Certification authority reference
 */
@Tag(0x42)
public class CertificationAuthorityReference extends CharacterString {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 3236777676132753574L;

	// Default constructor
	public CertificationAuthorityReference() {
		super();
	}

	/**
	 * Create a new certificate authority reference
	 *
	 * @param string
	 *            Authority reference
	 * @throws IOException
	 *             Failed to encode string to byte array
	 */
	public CertificationAuthorityReference(String string) throws IOException {
		// Stores the string as ISO-8859-1 bytes. The declared IOException covers the
		// UnsupportedEncodingException thrown by CharacterString, which extends it.
		super(string);
	}

}
