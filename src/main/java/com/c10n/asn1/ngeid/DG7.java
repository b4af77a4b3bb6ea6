/*
 * Data group under tag 0x67 holding the nIN value as one UTF8String.
 */
package com.c10n.asn1.ngeid;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.UTF8String;

@Tag( 0x67 )
public class DG7 extends Constructed{

	private static final long serialVersionUID = 8413893362288249613L;

	public UTF8String nIN;

}
