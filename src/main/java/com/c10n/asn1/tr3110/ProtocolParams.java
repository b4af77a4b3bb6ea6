/*
 * A SEQUENCE of two integers and a boolean, all required, held in
 * RestrictedIdentificationInfoParam.params.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.universal.ASN1Boolean;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.Sequence;

public class ProtocolParams extends Sequence {

    public ASN1Integer version;

    public ASN1Integer keyId;

    public ASN1Boolean authorizedOnly;

}
