/*
 * Data group under tag 0x64 holding the country of birth as one PrintableString.
 */
package com.c10n.asn1.ngeid;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.PrintableString;

@Tag( 0x64 )
public class DG4 extends Constructed{

	private static final long serialVersionUID = -4383584127958565027L;

	public PrintableString countryOfBirth;
}
