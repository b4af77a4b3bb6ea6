package com.c10n.asn1.pkcs15;

import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.Sequence;

public class RSAPrivateKeyObject extends Sequence {

    /**
     * Every component is optional, each under its own tag, so a key of modulus and private
     * exponent alone decodes.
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
    @Optional
    public ASN1Integer prime2;

    @Tag(133)
    @Optional
    public ASN1Integer exponent1;

    @Tag(134)
    @Optional
    public ASN1Integer exponent2;

    @Tag(135)
    @Optional
    public ASN1Integer coefficient;
}
