/*
 * Data group under tag 0x69 holding the document number as one UTF8String.
 */
package com.c10n.asn1.ngeid;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.UTF8String;

@Tag(0x69) 
public class DG9 extends Constructed{

	private static final long serialVersionUID = 5066689715419763091L;
	
	public UTF8String documentNumber;

}
