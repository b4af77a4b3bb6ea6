/*
 * Integer reference type; each constructor passes its value straight to ASN1Integer, and no state
 * is added.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.ASN1Integer;

import java.math.BigInteger;

public class Reference extends ASN1Integer {

    public Reference() {
    }

    public Reference(long value) {
        super(value);
    }

    public Reference(BigInteger value) {
        super(value);
    }
}
