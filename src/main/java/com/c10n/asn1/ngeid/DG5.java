/*
 * Data group under tag 0x65 holding the nationality as one PrintableString.
 */
package com.c10n.asn1.ngeid;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.PrintableString;

@Tag( 0x65 )
public class DG5 extends Constructed{

	private static final long serialVersionUID = 8251463300844739949L;
	
	public PrintableString nationality;
}
