/*
 * Integer type for a certificate serial number, adding nothing to ASN1Integer.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.ASN1Integer;

public class CertificateSerialNumber extends ASN1Integer {
	
}
