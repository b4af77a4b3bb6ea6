/*
 * A constructed element tagged 0x70 that holds one nested constructed value.
 */
package com.c10n.asn1.gixel;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;

@Tag(0x70)
public class SDOWrapper extends Constructed {

    private static final long serialVersionUID = -1102391832065493137L;

    public Constructed sdo;
}
