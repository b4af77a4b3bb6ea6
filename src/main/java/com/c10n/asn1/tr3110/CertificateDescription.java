/*
 * Certificate description: a type OID, issuer and subject names, terms of usage, and optional URLs
 * and communication certificates. Every element except the OID is explicitly tagged, from 161 to
 * 167.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.universal.PrintableString;
import com.c10n.asn1.universal.Sequence;
import com.c10n.asn1.universal.SetOf;
import com.c10n.asn1.universal.UTF8String;

public class CertificateDescription
        extends Sequence {

    /**
     * Fixes the element class to OctetString through its no-argument constructor.
     */
    public static class SetOfOctetString extends SetOf<OctetString> {

        public SetOfOctetString() {
            super(OctetString.class);
        }
    }
    public ObjectIdentifier descriptionType;
    @Explicit
    @Tag(161)
    public UTF8String issuerName;
    @Optional
    @Explicit
    @Tag(162)
    public PrintableString issuerURL;
    @Explicit
    @Tag(163)
    public UTF8String subjectName;
    @Optional
    @Explicit
    @Tag(164)
    public PrintableString subjectURL;
    /**
     * Terms of usage are left untyped as ASN1Object rather than given a specific string type.
     */
    @Explicit
    @Tag(165)
    public ASN1Object termsOfUsage;
    @Optional
    @Explicit
    @Tag(166)
    public PrintableString redirectURL;
    @Optional
    @Explicit
    @Tag(167)
    public SetOfOctetString commCertificates;
}
