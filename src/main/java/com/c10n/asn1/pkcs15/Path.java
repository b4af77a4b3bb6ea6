package com.c10n.asn1.pkcs15;

import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.universal.Sequence;

public class Path extends Sequence {

    public OctetString path;

    @Optional
    public ASN1Integer index;

    @Optional
    @Tag(128)
    public ASN1Integer length;

    /**
     * Get the EF ID of the Path.
     *
     * @return the efid or {@code -1} if the path does not contain
     * a valid efid.
     */
    public int getEFID() {
        // Only a path of exactly two bytes names one EF; any other length returns -1.
        if (this.path.getLength() != 2) {
            return -1;
        }
        final byte[] value = this.path.getValue();
        // Big-endian. Masking stops sign extension, so {0xA0, 0x01} gives 0xA001 (40961) rather
        // than a negative number.
        return (value[0] & 0xFF) << 8 | (value[1] & 0xFF);
    }
}
