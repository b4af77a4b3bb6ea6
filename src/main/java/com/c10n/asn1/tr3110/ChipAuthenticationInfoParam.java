/*
 * Chip authentication info: a required version integer and an optional key ID, with checkOid
 * accepting eight listed OID strings.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.ASN1Integer;

import java.util.Arrays;
import java.util.HashSet;

public class ChipAuthenticationInfoParam extends Constructed {

    /**
     * The two shorter strings accepted by ChipAuthenticationDomainParameterInfoParam are not in
     * this set, so each OID selects at most one of the two classes.
     */
    private static HashSet<String> supportedOids = new HashSet<String>(Arrays.asList(
            "0.4.0.127.0.7.2.2.3.1.1",
            "0.4.0.127.0.7.2.2.3.1.2",
            "0.4.0.127.0.7.2.2.3.1.3",
            "0.4.0.127.0.7.2.2.3.1.4",
            "0.4.0.127.0.7.2.2.3.2.1",
            "0.4.0.127.0.7.2.2.3.2.2",
            "0.4.0.127.0.7.2.2.3.2.3",
            "0.4.0.127.0.7.2.2.3.2.4"
            ));

    public static boolean checkOid(String oid) {
        return supportedOids.contains(oid);
    }
 
    public ASN1Integer version;
    
    @Optional
    public ASN1Integer keyId;

}
