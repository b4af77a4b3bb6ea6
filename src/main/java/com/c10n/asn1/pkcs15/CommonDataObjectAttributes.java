/*
 * Sequence declared with the universal SEQUENCE tag 0x30, holding an optional UTF-8 application
 * name and an optional application object identifier.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.asn1.universal.Sequence;

@Tag(0x30)
public class CommonDataObjectAttributes extends Sequence {
	@Optional
	public Label applicationName;
	@Optional
	public ObjectIdentifier applicationOID;
}
