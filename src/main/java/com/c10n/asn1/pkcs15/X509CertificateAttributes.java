/*
 * Certificate attributes: a required value plus an optional subject, issuer and serial number,
 * where subject and issuer stay untyped ASN1Object under tags 48 and 160.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.Sequence;

public class X509CertificateAttributes extends Sequence {

    public ObjectValue value;

    @Optional
    @Tag(48)
    public ASN1Object subject;

    @Optional
    @Tag(160)
    public ASN1Object issuer;

    @Optional
    public CertificateSerialNumber serialNumber;
}
