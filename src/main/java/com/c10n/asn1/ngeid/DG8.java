/*
 * Data group under tag 0x68 holding the date of birth as one NumericString.
 */
package com.c10n.asn1.ngeid;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.NumericString;

@Tag(0x68) 
public class DG8 extends Constructed{

	private static final long serialVersionUID = 5566069253994086218L;

	public NumericString dateOfBirth;
}
