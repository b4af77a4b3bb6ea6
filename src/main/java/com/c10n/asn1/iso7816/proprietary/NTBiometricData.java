/*
 * Proprietary template under tag 0x7F2E, the same tag as BDT, holding two optional primitives for
 * a match threshold and a maximal rotation.
 */
package com.c10n.asn1.iso7816.proprietary;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;

@Tag( 0x7F2E )
public class NTBiometricData extends Constructed {

	private static final long serialVersionUID = 1820337971657257593L;

	@Tag( 0x81 ) @Optional public GenericPrimitive customMatchThreshold;
	@Tag( 0x82 ) @Optional public GenericPrimitive customMaximalRotation;
}
