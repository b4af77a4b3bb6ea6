package com.c10n.asn1.cvc;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.OctetString;

/**
 * CVC certificate request
 */
@Tag(32545)
public class CertificateRequest extends Constructed {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -6223736092381954827L;

	/**
	 * Certificate request body
	 */
	@Tag(32590)
	public CertificateRequestBody body = new CertificateRequestBody();

	/**
	 * Signature
	 */
	@Tag(24375)
	public OctetString signature;

}
