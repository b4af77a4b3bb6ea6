/*
 * Data group under tag 0x62 wrapping one required NIMCAddress as the current address.
 */
package com.c10n.asn1.ngeid;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;

@Tag( 0x62 )
public class DG2 extends Constructed{

	private static final long serialVersionUID = -9151391147999018747L;
	
	public NIMCAddress currentAddress;
}
