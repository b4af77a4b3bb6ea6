/*
 * A SET OF OptionalData, giving the SetOf base constructor OptionalData.class as its element type.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.universal.SetOf;

public class SetOfOptionalData extends SetOf<OptionalData> {

    private static final long serialVersionUID = -5055651029786615998L;

    public SetOfOptionalData() {
        super(OptionalData.class);
    }

}
