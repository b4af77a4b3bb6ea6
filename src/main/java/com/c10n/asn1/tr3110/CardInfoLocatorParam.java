/*
 * Card info locator parameters: a required IA5 URL and an optional file ID, with checkOid
 * accepting one exact OID string.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.IA5String;

import java.util.Arrays;
import java.util.HashSet;

public class CardInfoLocatorParam extends Constructed {

    private static HashSet<String> supportedOids = new HashSet<String>(Arrays.asList(
            "0.4.0.127.0.7.2.2.6"
            ));

    /**
     * Whole-string match only, and null gives false because HashSet allows null lookups.
     */
    public static boolean checkOid(String oid) {
        return supportedOids.contains(oid);
    }


    public IA5String url;

    @Optional
    public FileID efCardInfo;

}
