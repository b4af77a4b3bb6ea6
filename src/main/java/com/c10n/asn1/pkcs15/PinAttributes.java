/*
 * Describes a PIN. Flags, type, minimum length and stored length are always present, while maximum
 * length, reference, pad character, last change time and path are optional.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.GeneralizedTime;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.universal.Sequence;

public class PinAttributes extends Sequence {

    public PinFlags pinFlags;

    public PinType pinType;

    public ASN1Integer minLength;

    public ASN1Integer storedLength;

    @Optional
    public ASN1Integer maxLength;

    /**
     * Reference is an integer subtype, carried under tag 128 here.
     */
    @Optional
    @Tag(128)
    public Reference pinReference;

    @Optional
    public OctetString padChar;

    @Optional
    public GeneralizedTime lastPinChange;

    @Optional
    public Path path;
}
