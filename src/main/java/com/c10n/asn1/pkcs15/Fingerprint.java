/*
 * Sequence of two enumerated values, the hand and the finger.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.Enumerated;
import com.c10n.asn1.universal.Sequence;

public class Fingerprint extends Sequence {
	public Enumerated hand;
	public Enumerated finger;
}
