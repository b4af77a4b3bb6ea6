package com.c10n.asn1.pkcs15;

import com.c10n.asn1.annotation.Append;

/**
 * Every key object subclass carries the mandatory common key attributes.
 */
@Append
public abstract class KeyObject extends PKCS15Object {
	// this field is mandatory so we must not use the optional annotation
	public CommonKeyAttributes classAttributes;
}
