/*
 * Data group under tag 0x66 holding the issuing date as one NumericString.
 */
package com.c10n.asn1.ngeid;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.NumericString;

@Tag(0x66) 
public class DG6 extends Constructed{

	private static final long serialVersionUID = 4177299302122950074L;

	public NumericString issuingDate;

}
