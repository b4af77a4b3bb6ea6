package com.c10n.asn1.tr3110;

import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.OctetString;

/**
 * An ASN.1 {@code DiscretionaryData} consists of a single {@code OctetString}.
 *
 */
@Tag(0x53)
public class DiscretionaryData extends OctetString {

    /**
     * The empty constructor leaves no value; the other passes the array on to OctetString.
     */
    public DiscretionaryData() {
        super();
    }

    public DiscretionaryData(byte[] value) {
        super(value);
    }

}
