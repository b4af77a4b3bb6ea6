/*
 * Data group under tag 0x63 holding the height as one required integer.
 */
package com.c10n.asn1.ngeid;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Integer;

@Tag( 0x63 )
public class DG3 extends Constructed{

	private static final long serialVersionUID = 5214679752935282877L;
	
	public ASN1Integer height;
}
