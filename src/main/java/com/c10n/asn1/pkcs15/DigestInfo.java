/*
 * Sequence that pairs a digest algorithm identifier with the digest bytes as an octet string.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.universal.Sequence;
import com.c10n.asn1.x509.AlgorithmIdentifier;

public class DigestInfo extends Sequence {
	public AlgorithmIdentifier digestAlgorithm;
	public OctetString digest;
}
