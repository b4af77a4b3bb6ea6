/*
 * Sequence with one member, the key value as an octet-string object-value choice.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.Sequence;

public class GenericSecretKeyAttributes extends Sequence {
	public ObjectValue_OctetString value;
}
