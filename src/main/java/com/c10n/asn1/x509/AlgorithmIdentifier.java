/*
 * Maps an algorithm identifier onto an ASN.1 sequence: a required object identifier followed by
 * optional parameters of any ASN.1 type.
 */
package com.c10n.asn1.x509;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.asn1.universal.Sequence;

public class AlgorithmIdentifier extends Sequence
{
	public ObjectIdentifier algorithm;
	
	@Optional
	public ASN1Object parameters;
}
