/*
 * Private-key attributes kept as a generic constructed value tagged as SEQUENCE (0x30).
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.GenericConstructed;
import com.c10n.asn1.annotation.Tag;

@Tag(0x30)
public class CommonPrivateKeyAttributes extends GenericConstructed {
}
