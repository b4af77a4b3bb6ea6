/*
 * Template tagged 0x73 that pairs a required object identifier with optional untyped data held as
 * an ASN1Object.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ObjectIdentifier;

@Tag(0x73)
public class DiscretionaryDataTemplate extends Constructed {
    public ObjectIdentifier oid;
    
    @Optional
    public ASN1Object data;
}
