/*
 * Chip authentication domain parameters: an algorithm identifier and an optional key ID, with
 * checkOid accepting exactly two OID strings.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.x509.AlgorithmIdentifier;

import java.util.Arrays;
import java.util.HashSet;

/**
 * This class implements ChipAuthenticationDomainParameters as defined in 
 * BSI-TR-03110 Part 3.
 */

public class ChipAuthenticationDomainParameterInfoParam extends Constructed {

    private static HashSet<String> supportedOids = new HashSet<String>(Arrays.asList(
            "0.4.0.127.0.7.2.2.3.1",
            "0.4.0.127.0.7.2.2.3.2"
            ));

    /**
     * Whole-string match: "0.4.0.127.0.7.2.2.3.1" passes, but a longer OID that starts with it,
     * such as "0.4.0.127.0.7.2.2.3.1.1", does not.
     */
    public static boolean checkOid(String oid) {
        return supportedOids.contains(oid);
    }

    public AlgorithmIdentifier domainParameter;

    @Optional
    public ASN1Integer keyId;
}
