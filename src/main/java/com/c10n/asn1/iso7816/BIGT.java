/*
 * Group template under tag 0x7F61: a required integer count followed by up to two optional BIT
 * templates, each tagged 0x7F60.
 */
package com.c10n.asn1.iso7816;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Integer;

@Tag( 0x7F61 ) 
public class BIGT extends Constructed {

	private static final long serialVersionUID = -5120530330599358227L;

	public ASN1Integer numberOfBITs;
	@Optional public BIT bIT1;
	@Optional public BIT bIT2;
	
}
