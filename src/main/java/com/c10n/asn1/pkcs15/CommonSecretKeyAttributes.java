/*
 * Secret-key attributes as a SEQUENCE (tag 0x30) whose only member is an optional key-length
 * integer.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.Sequence;

@Tag(0x30)
public class CommonSecretKeyAttributes extends Sequence {
	@Optional
	public ASN1Integer keyLen;
}
