package com.c10n.asn1.tr3110;

import com.c10n.asn1.universal.SetOf;

/**
 * <pre>
 * SecurityInfos ::= SET of SecurityInfo
 * </pre>
 */
public class SecurityInfos extends SetOf<SecurityInfo> {

    public SecurityInfos() {
        // The element class tells the set which type to build for each decoded element.
        super(SecurityInfo.class);
    }

}
