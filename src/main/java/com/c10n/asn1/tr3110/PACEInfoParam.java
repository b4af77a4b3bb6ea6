/*
 * Holds the version and optional parameterId of a PACEInfo entry. The protocol OID is not a field
 * of this class. checkOid accepts only the sixteen listed OIDs, each of which joins a DH or ECDH
 * mapping, generic or integrated, with a 3DES or AES cipher suite. A bare mapping OID therefore
 * fails the check.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.ASN1Integer;

import java.util.Arrays;
import java.util.HashSet;

/**
 * <pre>
 * PACEInfo ::= SEQUENCE {
 *   protocol OBJECT IDENTIFIER,
 *   version INTEGER,
 *   parameterId INTEGER OPTIONAL
 * }
 * </pre>
 */
public class PACEInfoParam extends Constructed {

    /**
     * The mapping OIDs with their cipher suffix; the bare mapping OIDs belong to
     * PACEDomainParameterInfoParam.
     */
    private static HashSet<String> supportedOids
        = new HashSet<String>(
            Arrays
                .asList(
                    OIDs.id_PACE_DH_GM_3DES_CBC_CBC,
                    OIDs.id_PACE_DH_GM_AES_CBC_CMAC_128,
                    OIDs.id_PACE_DH_GM_AES_CBC_CMAC_192,
                    OIDs.id_PACE_DH_GM_AES_CBC_CMAC_256,
                    OIDs.id_PACE_ECDH_GM_3DES_CBC_CBC,
                    OIDs.id_PACE_ECDH_GM_AES_CBC_CMAC_128,
                    OIDs.id_PACE_ECDH_GM_AES_CBC_CMAC_192,
                    OIDs.id_PACE_ECDH_GM_AES_CBC_CMAC_256,
                    OIDs.id_PACE_DH_IM_3DES_CBC_CBC,
                    OIDs.id_PACE_DH_IM_AES_CBC_CMAC_128,
                    OIDs.id_PACE_DH_IM_AES_CBC_CMAC_192,
                    OIDs.id_PACE_DH_IM_AES_CBC_CMAC_256,
                    OIDs.id_PACE_ECDH_IM_3DES_CBC_CBC,
                    OIDs.id_PACE_ECDH_IM_AES_CBC_CMAC_128,
                    OIDs.id_PACE_ECDH_IM_AES_CBC_CMAC_192,
                    OIDs.id_PACE_ECDH_IM_AES_CBC_CMAC_256
                )
        );

    public ASN1Integer version;

    @Optional
    public ASN1Integer parameterId;

    public static boolean checkOid(String oid) {
        // The lookup needs an exact match on the dotted text. HashSet.contains accepts null, so a
        // null OID gives false rather than an exception.
        return supportedOids.contains(oid);
    }

}
