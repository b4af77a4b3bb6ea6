/*
 * Sequence of certificate attributes: a mandatory identifier, an optional authority flag, and
 * several optional members kept as untyped ASN1Object values that are set apart by their tags.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Boolean;
import com.c10n.asn1.universal.Sequence;

public class CommonCertificateAttributes extends Sequence {
	public Identifier iD;
	@Optional
	public ASN1Boolean authority;
	/**
	 * 0x30 is the universal constructed SEQUENCE tag.
	 */
	@Tag(0x30)
	@Optional
	public ASN1Object identifier;	
	@Tag(0xa0)
	@Optional
	public ASN1Object certHash;
	@Tag(0xa1)
	@Optional
	public ASN1Object trustedUsage;
	@Tag(0xa2)
	@Optional
	public ASN1Object identifiers;
	@Tag(0xa3)
	@Optional
	public ASN1Boolean implicitTrust;
}
