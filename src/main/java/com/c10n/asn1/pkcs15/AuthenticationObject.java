/*
 * Abstract base for authentication objects, adding the common authentication attributes and an
 * optional explicitly tagged [0] null slot to the PKCS15 object fields.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.annotation.Append;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.Null;

@Append
public abstract class AuthenticationObject extends PKCS15Object {
	public CommonAuthenticationObjectAttributes classAttributes;
	
	@Tag(0xa0)
	@Explicit
	@Optional
	public Null subClassAttributes;
}
