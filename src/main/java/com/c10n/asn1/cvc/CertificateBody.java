package com.c10n.asn1.cvc;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.encoder.Encoder;

import java.io.IOException;

/**
 * This class will actually represent a CVC certificate body
 */
@Tag(32590)
public class CertificateBody extends Constructed {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -1587259766096310121L;

	/**
	 * Profile identifier
	 */
	@Tag(24361)
	public UnsignedInteger profileIdentifier;

	/**
	 * Certification authority reference
	 */
	public CertificationAuthorityReference authorityReference;

	/**
	 * Public key (EC or RSA)
	 */
	public CVPublicKey publicKey;

	/**
	 * Holder reference
	 */
	@Tag(24352)
	public CharacterString holderReference;

	/**
	 * Holder authorization template
	 */
	public AuthorizationTemplate holderAuthTempl;

	/**
	 * Effective date
	 */
	@Tag(24357)
	public CVDate effectiveDate;

	/**
	 * Expiration date
	 */
	@Tag(24356)
	public CVDate expirationDate;

	/**
	 * Extensions
	 */
	@Tag(0x65)
	@Optional
	public Extensions extensions;

	/**
	 * This override must run before super.encodeTo, because the default has to be in place when
	 * the fields are written.
	 */
	@Override
	public void encodeTo(Encoder encoder) throws IOException, ASN1Exception {

		// Some time the profile identifier is not assigned. Go figure
		if (profileIdentifier == null) {
			// Defaults to 0 so the non-optional tag 24361 is always written. The field itself is
			// assigned, so the object keeps the 0 after encoding.
			profileIdentifier = new UnsignedInteger(0);
		}

		// Call super
		super.encodeTo(encoder);

	}

}
