/*
 * Holds an algorithm identifier with an optional integer parameter id, and tells SecurityInfo
 * which protocol identifiers select it.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.x509.AlgorithmIdentifier;

import java.util.Arrays;
import java.util.HashSet;

public class PACEDomainParameterInfoParam extends Constructed {

    private static HashSet<String> supportedOids
        = new HashSet<String>(
            Arrays
                .asList(
                    OIDs.id_PACE_DH_GM,
                    OIDs.id_PACE_ECDH_GM,
                    OIDs.id_PACE_DH_IM,
                    OIDs.id_PACE_ECDH_IM
                )
        );

    public AlgorithmIdentifier domainParameter;

    @Optional
    public ASN1Integer parameterId;

    public static boolean checkOid(String oid) {
        return supportedOids.contains(oid);
    }

}
