/*
 * Attributes shared by PKCS15 objects, all optional: a label, a flags bit string, an
 * authentication identifier, a user-consent integer and access-control rules.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.GenericConstructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.BitString;
import com.c10n.asn1.universal.Sequence;

public class CommonObjectAttributes extends Sequence {
	@Optional
	public Label label;
	@Optional
	public BitString flags;
	@Optional
	public Identifier authId;
	@Optional
	public ASN1Integer userConsent;
	/**
	 * The access-control rules are kept as a generic constructed value under the universal
	 * SEQUENCE tag 0x30.
	 */
	@Tag(0x30)
	@Optional
	public GenericConstructed accessControlRules;
}
