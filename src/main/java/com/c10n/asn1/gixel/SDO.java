/*
 * A constructed element with one nested constructed field and no tag annotation.
 */
package com.c10n.asn1.gixel;

import com.c10n.asn1.Constructed;

public class SDO extends Constructed {

    private static final long serialVersionUID = -9220418391625549063L;
    
    public Constructed dOUP;

}
