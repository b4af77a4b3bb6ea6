/*
 * Constructed value tagged 48 that holds the RSA key object value, its modulus length and an
 * optional KeyInfo_NULL_PublicKeyOperations.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Integer;

@Tag(48)
public class PrivateRSAKeyAttributes extends Constructed {

    public ObjectValue_RSAPrivateKeyObject value;

    public ASN1Integer modulusLength;

    @Optional
    public KeyInfo_NULL_PublicKeyOperations keyInfo;
}
