/*
 * Pairs a key OID primitive at 0x83 with key data at 0x8F and can DER-encode itself to bytes.
 */
package com.c10n.asn1.iso7816;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.encoder.Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class KeyOCI extends Constructed {
	
	private static final long serialVersionUID = -658976108509762768L;

	@Tag( 0x83 ) public GenericPrimitive keyOID;
	@Tag( 0x8F ) public GenericPrimitive keyData;
	
	/**
	 * Writes this object through a DEREncoder into an in-memory stream. flush runs before
	 * toByteArray so buffered output is included, and encoding or I/O errors reach the caller.
	 */
	public byte[] getEncoded() throws IOException, ASN1Exception {
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    Encoder encoder = new DEREncoder(out);
	    
	    this.encodeTo(encoder);
	    encoder.flush();
	    return	out.toByteArray();
	}
}
