/*
 * A SEQUENCE of explicitly tagged address fields using tags 170 to 174. City and country carry no
 * @Optional and are required, while street, state and zipcode may be absent. Country and zipcode
 * are PrintableString; the rest are UTF8String.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.PrintableString;
import com.c10n.asn1.universal.Sequence;
import com.c10n.asn1.universal.UTF8String;

public class Place extends Sequence {

    private static final long serialVersionUID = 3775171269975545659L;

    @Tag(170)
    @Explicit
    @Optional
    public UTF8String street;

    @Tag(171)
    @Explicit
    public UTF8String city;

    @Tag(172)
    @Explicit
    @Optional
    public UTF8String state;

    @Tag(173)
    @Explicit
    public PrintableString country;

    @Tag(174)
    @Explicit
    @Optional
    public PrintableString zipcode;

}
