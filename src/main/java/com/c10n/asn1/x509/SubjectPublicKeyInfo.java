/*
 * Maps a public-key info sequence: an algorithm identifier followed by the key as a bit string.
 */
package com.c10n.asn1.x509;

import com.c10n.asn1.universal.BitString;
import com.c10n.asn1.universal.Sequence;

public class SubjectPublicKeyInfo extends Sequence
{
	public AlgorithmIdentifier algorithm;
	public BitString subjectPublicKey;
	
}
