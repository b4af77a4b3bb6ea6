/*
 * File identifier sequence: a required fid and an optional sfid, both raw octet strings.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.universal.Sequence;

public class FileID extends Sequence {
    public OctetString fid;
    
    @Optional
    public OctetString sfid;
}
