/*
 * Base-type choice whose mapping has one entry, X.509 certificate objects, matched by that type's
 * static tag.
 */
package com.c10n.asn1.pkcs15;

public class CertificateType extends BaseTypeChoice<CertificateObject> {
	public static Entry[] mapping = {
		new Entry(CertificateObject_X509CertificateAttributes.class)
	};

	@Override
	public Class<CertificateObject> getBaseType() {
		return CertificateObject.class;
	}
}
