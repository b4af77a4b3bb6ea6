/*
 * A CHOICE between an explicitly tagged UTF8String under tag 161 and an explicitly tagged
 * OctetString under tag 162.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.Choice;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.universal.UTF8String;

@SuppressWarnings("deprecation")
public class Text extends Choice {

    private static final long serialVersionUID = 7530899457192729920L;

    @Tag(161)
    @Explicit
    public UTF8String uncompressed;

    @Tag(162)
    @Explicit
    public OctetString compressed;

}
