/*
 * Constructed element under tag 103 holding a certificate request, an authority reference tagged
 * 0x42 and an octet-string signature tagged 0x5F37.
 */
package com.c10n.asn1.cvc;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.OctetString;

@Tag(103)
public class Authentication extends Constructed {

	private static final long serialVersionUID = 7915151004451460524L;

	public CertificateRequest certificate;

	@Tag(0x42)
	public CharacterString authorityReference;

	@Tag(0x5F37)
	public OctetString signature;
}
