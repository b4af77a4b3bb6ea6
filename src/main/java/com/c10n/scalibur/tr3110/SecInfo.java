/*
 * Pairs a SecurityInfo with its parameter cast to the expected Constructed subtype, so a
 * mismatched type fails with ClassCastException at construction.
 */
package com.c10n.scalibur.tr3110;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.tr3110.SecurityInfo;

import java.io.Serializable;

public class SecInfo<ParamType extends Constructed> implements Serializable {
    public final SecurityInfo securityInfo;
    public final ParamType securityInfoParam;


    public SecInfo(SecurityInfo securityInfo, Class<ParamType> paramTypeClass) {
        this.securityInfo = securityInfo;
        securityInfoParam = paramTypeClass.cast(securityInfo.securityInfoParam);

    }
}
