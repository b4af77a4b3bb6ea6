/*
 * Certificate object whose type attributes are X.509 certificate attributes, wrapped in explicit
 * context tag [1].
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.annotation.Append;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Tag;

@Append
public class CertificateObject_X509CertificateAttributes extends CertificateObject {
	@Tag(0xa1)
	@Explicit
	public X509CertificateAttributes typeAttributes;
}
