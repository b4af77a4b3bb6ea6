/*
 * Chip authentication public key: a SubjectPublicKeyInfo and an optional key ID. The OID constants
 * are built by string concatenation, and checkOid accepts the two derived ones.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.x509.SubjectPublicKeyInfo;

import java.util.Arrays;
import java.util.HashSet;

public class ChipAuthenticationPublicKeyInfoParam extends Constructed {
     static final String id_bsi_de = "0.4.0.127.0.7";
    /**
     * Each is built by appending to the last: id_PK is "0.4.0.127.0.7.2.2.1", so id_PK_DH is
     * "0.4.0.127.0.7.2.2.1.1" and id_PK_ECDH ends in ".2".
     */
    public static final String
            id_PK = id_bsi_de + ".2.2.1",
            id_PK_DH = id_PK + ".1",
            id_PK_ECDH = id_PK + ".2";

    private static HashSet<String> supportedOids = new HashSet<String>(Arrays.asList(
            id_PK_DH,
            id_PK_ECDH
    ));

    public static boolean checkOid(String oid) {
        return supportedOids.contains(oid);
    }
    public SubjectPublicKeyInfo chipAuthenticationPublicKey;

    @Optional
    public ASN1Integer keyId;

}
