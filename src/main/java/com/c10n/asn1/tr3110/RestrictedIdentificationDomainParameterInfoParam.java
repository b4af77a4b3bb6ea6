/*
 * Holds an algorithm identifier and tells SecurityInfo which protocol identifiers select it.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.x509.AlgorithmIdentifier;

import java.util.Arrays;
import java.util.HashSet;

public class RestrictedIdentificationDomainParameterInfoParam extends Constructed {

    // ID_RI_DH, ID_RI_ECDH.
    private static HashSet<String> supportedOids
        = new HashSet<String>(
            Arrays.asList(OIDs.id_RI_DH, OIDs.id_RI_ECDH)
        );

    public AlgorithmIdentifier domainParameter;

    /**
     * Exact match, so hash leaves such as id_RI_ECDH_SHA_256 return false here.
     */
    public static boolean checkOid(String oid) {
        return supportedOids.contains(oid);
    }

}
