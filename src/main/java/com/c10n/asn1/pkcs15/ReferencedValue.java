/*
 * Choice between locating a value by Path or by ASN1URL.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.Choice;

public class ReferencedValue extends Choice {

    public Path path;

    public ASN1URL url;
}
