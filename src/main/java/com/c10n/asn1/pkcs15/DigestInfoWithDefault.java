/*
 * Digest sequence in which the algorithm identifier may be absent, so the octet-string digest is
 * its only mandatory member.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.universal.Sequence;
import com.c10n.asn1.x509.AlgorithmIdentifier;

public class DigestInfoWithDefault extends Sequence {
	@Optional
	public AlgorithmIdentifier digestAlg;
	public OctetString digest;
}
