/*
 * Holds a version integer and an optional nested FileID made of one required and one optional
 * octet string.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.universal.Sequence;

public class TerminalAuthenticationInfoParam extends Constructed {

    /**
     * Plain equality with id_TA, so the RSA and ECDSA sub-identifiers return false.
     */
    public static boolean checkOid(String oid) {
        return OIDs.id_TA.equals(oid);
    }

    public static class FileID extends Sequence {

        public OctetString fid;

        @Optional
        public OctetString sfid;

    }

    public ASN1Integer version;

    @Optional
    public FileID efCVCA;

}
