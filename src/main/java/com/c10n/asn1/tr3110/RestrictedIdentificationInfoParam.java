/*
 * Holds a required ProtocolParams and an optional integer maxKeyLen. SecurityInfo selects it for
 * the ten hash-specific identifiers under id_RI_DH and id_RI_ECDH.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.ASN1Integer;

import java.util.Arrays;
import java.util.HashSet;

public class RestrictedIdentificationInfoParam extends Constructed {

    // 所有的 ID_RI_DH, ID_RI_ECDH 加密算法参数。
    private static HashSet<String> supportedOids
        = new HashSet<String>(Arrays.asList(OIDs.id_RI_DH_SHA_1, OIDs.id_RI_DH_SHA_224, OIDs.id_RI_DH_SHA_256,
            OIDs.id_RI_DH_SHA_384, OIDs.id_RI_DH_SHA_512, OIDs.id_RI_ECDH_SHA_1, OIDs.id_RI_ECDH_SHA_224,
            OIDs.id_RI_ECDH_SHA_256, OIDs.id_RI_ECDH_SHA_384, OIDs.id_RI_ECDH_SHA_512));

    public ProtocolParams params;

    @Optional
    public ASN1Integer maxKeyLen;

    /**
     * Exact lookup. The bare arcs id_RI_DH and id_RI_ECDH return false and fall to
     * RestrictedIdentificationDomainParameterInfoParam, the next check in SecurityInfo.
     */
    public static boolean checkOid(String oid) {
        return supportedOids.contains(oid);
    }

}
