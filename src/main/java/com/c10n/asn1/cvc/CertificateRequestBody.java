package com.c10n.asn1.cvc;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.encoder.Encoder;

import java.io.IOException;

/**
 * Certificate request body
 */
@Tag(32590)
public class CertificateRequestBody extends Constructed {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -7210533141285420903L;

	/**
	 * Profile identifier
	 */
	@Tag(24361)
	public UnsignedInteger profileIdentifier;

	/**
	 * Certification authority reference
	 */
	@Tag(66)
	@Optional
	public CharacterString authorityReference;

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
	 * Extensions
	 */
	@Tag(0x65)
	@Optional
	public Extensions extensions;

	/**
	 * This override must run before super.encodeTo writes the fields.
	 */
	@Override
	public void encodeTo(Encoder encoder) throws IOException, ASN1Exception {

		// Some time the profile identifier is not assigned. Go figure
		if (profileIdentifier == null) {
			// Defaults to 0 so tag 24361 is always written. The object keeps the assigned 0
			// afterwards.
			profileIdentifier = new UnsignedInteger(0);
		}

		// Call super
		super.encodeTo(encoder);

	}

}
