package com.c10n.asn1.pkcs15;

import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.Sequence;

public class RSAPrivateKeyObject extends Sequence {

    /**
     * Only the first four components are optional; prime2 through coefficient must be present,
     * each under its own tag.
     */
    @Tag(128)
    @Optional
    public ASN1Integer modulus;

    @Tag(129)
    @Optional
    public ASN1Integer publicExponent;

    @Tag(130)
    @Optional
    public ASN1Integer privateExponent;

    @Tag(131)
    @Optional
    public ASN1Integer prime1;

    @Tag(132)
    public ASN1Integer prime2;

    @Tag(133)
    public ASN1Integer exponent1;

    @Tag(134)
    public ASN1Integer exponent2;

    @Tag(135)
    public ASN1Integer coefficient;
}
