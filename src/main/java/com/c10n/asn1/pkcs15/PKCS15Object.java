/*
 * Abstract sequence base that gives each PKCS15 object its common object attributes.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.Sequence;

public abstract class PKCS15Object extends Sequence {
	public CommonObjectAttributes commonObjectAttributes;
}
