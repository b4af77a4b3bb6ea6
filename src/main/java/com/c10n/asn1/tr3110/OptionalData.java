/*
 * A SEQUENCE of an object identifier plus an optional value of any ASN.1 type; SetOfOptionalData
 * groups these into a set.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.asn1.universal.Sequence;

@SuppressWarnings("deprecation")
public class OptionalData extends Sequence {

    private static final long serialVersionUID = -3922786864125295293L;

    public ObjectIdentifier type;

    @Optional
    public ASN1Object data;

}
