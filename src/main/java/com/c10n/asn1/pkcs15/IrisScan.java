/*
 * Sequence holding a single enumerated value that selects the eye.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.Enumerated;
import com.c10n.asn1.universal.Sequence;

public class IrisScan extends Sequence {
	public Enumerated eye;
}
