/*
 * Public key data object tagged 0x7F49: an OID, then prime modulus, order, generator and public
 * value as unsigned integers under tags 0x81 to 0x84.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.cvc.UnsignedInteger;
import com.c10n.asn1.universal.ObjectIdentifier;

@Tag(0x7F49)
public class DHPublicKeyDO extends Constructed {

    public ObjectIdentifier objectIdentifier;

    @Tag(0x81)
    public UnsignedInteger primeModulus;

    @Tag(0x82)
    public UnsignedInteger order;

    @Tag(0x83)
    public UnsignedInteger generator;

    @Tag(0x84)
    public UnsignedInteger publicValue;

}
