/*
 * Describes a token. Version, serial number and token flags are always present, and every other
 * element is optional.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.GenericConstructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.BitString;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.universal.PrintableString;
import com.c10n.asn1.universal.Sequence;

public class TokenInfo extends Sequence {

    public ASN1Integer version;

    public OctetString serialNumber;

    @Optional
    public Label manufacturerID;

    @Optional
    @Tag(128)
    public Label label;

    /**
     * Kept as a plain BitString, with no named flag constants as PinFlags has.
     */
    public BitString tokenFlags;

    /**
     * seInfo, recordInfo and supportedAlgorithms are kept as generic constructed content, so their
     * inner structure is not mapped to typed fields here.
     */
    @Optional
    @Tag(48)
    public GenericConstructed seInfo;

    @Optional
    @Tag(161)
    public GenericConstructed recordInfo;

    @Optional
    @Tag(162)
    public GenericConstructed supportedAlgorithms;

    @Optional
    @Tag(131)
    public Label issuerId;

    @Optional
    @Tag(132)
    public Label holderId;

    /**
     * Held as a generic primitive rather than as a time type.
     */
    @Optional
    @Tag(133)
    public GenericPrimitive lastUpdate;

    @Optional
    public PrintableString preferredLanguage;

}
