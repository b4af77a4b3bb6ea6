/*
 * A constructed ASN.1 element tagged 0x7F41, holding two primitive values under tags 0x80 and
 * 0x81.
 */
package com.c10n.asn1.gixel;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Tag;

@Tag(0x7F41)
public class DOUP7F41 extends Constructed {

    private static final long serialVersionUID = 7586759130754013774L;
    
    @Tag(0x80)
    public GenericPrimitive maxSize;
    
    @Tag(0x81)
    public GenericPrimitive minSize;

}
