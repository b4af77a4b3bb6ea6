/*
 * Keeps an OBJECT IDENTIFIER (tag 6) as its raw content bytes and uses Bouncy Castle to convert
 * between dotted text and those bytes. The constructor DER-encodes the dotted string and strips
 * the tag and length from the result. toString goes the other way: it re-encodes this object with
 * DEREncoder and lets Bouncy Castle parse the bytes back into dotted form.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.encoder.DEREncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;

@Tag(6)
public class ObjectIdentifier extends GenericPrimitive {
	private static final long serialVersionUID = 3395199673004238570L;

	public ObjectIdentifier() {
	}

	public ObjectIdentifier(String oid) throws IOException {
		ASN1ObjectIdentifier asn1ObjectIdentifier = new ASN1ObjectIdentifier(oid);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DEROutputStream derOutputStream = new DEROutputStream(baos);
		derOutputStream.writeObject(asn1ObjectIdentifier);
		byte[] derBuffer = baos.toByteArray();
		// strip tag and length, keep only the encoded content bytes
		value = new ASN1InputStream(derBuffer) {
			public byte[] readValue() throws IOException {
				// Reading consumes the identifier byte, and only single-byte tags are accepted,
				// since low five bits of 0x1F would start a multi-byte tag number.
				if ((read() & 0x1F) == 0x1F) {
					throw new IllegalArgumentException(
							"tag number is too long");
				}
				int len = readLength();
				byte[] buffer = new byte[len];
				// A short read means the length header promised more content than the buffer
				// holds.
				if (len != read(buffer)) {
					throw new IllegalArgumentException("unable to read " + len
							+ " bytes");
				}
				return buffer;
			}
		}.readValue();
	}

	@Override
	public String toString() {
		try {
			try (ASN1InputStream asn1InputStream = new ASN1InputStream(
					DEREncoder.encode(this))) {
				ASN1ObjectIdentifier asn1ObjectIdentifier = (ASN1ObjectIdentifier) asn1InputStream
						.readObject();
				return asn1ObjectIdentifier.getId();
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("exception caught", e);
		}
	}

}
