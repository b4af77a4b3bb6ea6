package com.c10n.asn1.cvc;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.OctetString;

/**
 * Card verifiable certificate
 */
@Tag(32545)
public class Certificate extends Constructed {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -5400497440487800468L;

	/**
	 * Certificate body
	 */
	@Tag(32590)
	public CertificateBody body = new CertificateBody();

	/**
	 * Signature
	 */
	@Tag(24375)
	public OctetString signature;

}
