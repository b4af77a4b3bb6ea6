/*
 * Data group under tag 0x61 wrapping one required NIMCName for the holder.
 */
package com.c10n.asn1.ngeid;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;

@Tag( 0x61 )
public class DG1 extends Constructed{

	private static final long serialVersionUID = -6470440056585727915L;
	
	public NIMCName holderName;
}
