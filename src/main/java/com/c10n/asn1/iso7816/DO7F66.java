package com.c10n.asn1.iso7816;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Integer;

@Tag( 0x7F66 )
public class DO7F66 extends Constructed{

	private static final long serialVersionUID = 6536763207867622542L;
	
	/**
	 * Both sizes are mandatory and carry no context tag, so each is a plain universal INTEGER.
	 */
	public ASN1Integer commandBufferSize;// maximum length of the data field the ICC can service in a single command-response pair (exchange)
	public ASN1Integer responseBufferSize;// maximum length of the response buffer the device can service in a single command-response pair (exchange)
}
