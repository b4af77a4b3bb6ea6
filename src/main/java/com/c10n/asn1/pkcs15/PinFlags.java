/*
 * Names the flags of a PIN bit string; each constant carries a fixed number from 0 through 11,
 * with no gaps.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.BitString;

public class PinFlags extends BitString {
    public enum Bits {
        case_sensitive(0),
        local(1),
        change_disabled(2),
        unblock_disabled(3),
        initialized(4),
        needs_padding(5),
        unblockingPin(6),
        soPin(7),
        disable_allowed(8),
        integrity_protected(9),
        confidentiality_protected(10),
        exchangeRefData(11);
        
        /**
         * Set explicitly in the constructor, so reordering the constants would change ordinal()
         * but not value.
         */
        public final int value;
        
        Bits(int value) {
            this.value = value;
        }
    };
}
