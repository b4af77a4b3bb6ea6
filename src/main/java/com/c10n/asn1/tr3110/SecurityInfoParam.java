/*
 * Fallback holder for the two ANY fields when SecurityInfo finds no specific class for the
 * identifier.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;

public class SecurityInfoParam extends Constructed {

    public ASN1Object requiredData;

    @Optional
    public ASN1Object optionalData;

}
