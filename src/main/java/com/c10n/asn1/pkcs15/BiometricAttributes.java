/*
 * Sequence of biometric flags, template identifier and biometric type, plus an optional reference,
 * last-change time and path; encoding fills in a missing reference.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.universal.GeneralizedTime;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.asn1.universal.Sequence;

import java.io.IOException;

@SuppressWarnings("unused")
public class BiometricAttributes extends Sequence {
	public BiometricFlags bioFlags;
	public ObjectIdentifier templateId;
	public BiometricType bioType;
	@Optional
	public Reference bioReference;
	@Optional
	public GeneralizedTime lastChange;
	@Optional
	public Path path;

	@Override
	public void encodeTo(Encoder encoder) throws IOException, ASN1Exception {
		// A null bioReference is replaced by Reference(0) before the sequence encoder runs, and
		// the object keeps that new value after encoding.
		if (null == this.bioReference){
			this.bioReference = new Reference(0L);
		}
		super.encodeTo(encoder);
	}
	
}
