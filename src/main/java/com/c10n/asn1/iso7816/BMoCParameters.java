/*
 * Set of optional primitive parameters that BHT holds under tag 0xB1, since the class itself
 * declares no tag.
 */
package com.c10n.asn1.iso7816;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;

public class BMoCParameters extends Constructed {

	private static final long serialVersionUID = 5196170832557711895L;

	/**
	 * Every member is optional. The tags run from 0x81 to 0x85, then jump to 0x90 and 0x91, and
	 * the values stay raw primitives with no decoding here.
	 */
	@Tag(0x81) @Optional
	public GenericPrimitive minAndMaxNumberOfMinutiae;
	@Tag(0x82) @Optional
	public GenericPrimitive minutiaeOrder;
	@Tag(0x83) @Optional
	public GenericPrimitive featureHandlingIndicator;
	@Tag(0x84) @Optional
	public GenericPrimitive alignmentInformation;
	@Tag(0x85) @Optional
	public GenericPrimitive minimumVerificationDataQuality;
	@Tag(0x90) @Optional
	public GenericPrimitive authenticationTypeAndAlgorithmStrength;
	@Tag(0x91) @Optional
	public GenericPrimitive maximumResponseTimeInMilliseconds;

}
