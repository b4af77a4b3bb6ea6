/*
 * Authentication object whose type-specific attributes are PIN attributes, carried under explicit
 * context tag [1].
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.annotation.Append;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Tag;

@Append
public class AuthenticationObject_PinAttributes extends AuthenticationObject {
	@Tag(0xa1)
	@Explicit
	public PinAttributes typeAttributes;
}
