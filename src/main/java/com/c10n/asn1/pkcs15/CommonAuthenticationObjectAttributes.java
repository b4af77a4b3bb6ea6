/*
 * Sequence holding one field, the authentication identifier as an octet string.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.Sequence;

public class CommonAuthenticationObjectAttributes extends Sequence {
	public Identifier authId;
}
