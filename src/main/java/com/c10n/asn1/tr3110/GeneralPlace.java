/*
 * A place, given as a choice of a structured Place, explicitly tagged free text, or an explicitly
 * tagged no-place-info string.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.Choice;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.UTF8String;

public class GeneralPlace extends Choice {

    private static final long serialVersionUID = -2165925561258546279L;

    public Place structuredPlace;

    @Tag(161)
    @Explicit
    public UTF8String freetextPlace;
    
    @Tag(162)
    @Explicit
    public UTF8String noPlaceInfo;
    
}
