/*
 * Wraps any number of ASN.1 objects of any type in one collection tagged 0x7C.
 */
package com.c10n.scalibur.tr3110;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.CollectionOf;
import com.c10n.asn1.annotation.Tag;

@Tag(0x7C)
public class DynamicAuthenticationData extends CollectionOf<ASN1Object> {

    public DynamicAuthenticationData() {
        super(ASN1Object.class);
    }

}
