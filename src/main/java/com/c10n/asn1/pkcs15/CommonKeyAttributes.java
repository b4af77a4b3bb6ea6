package com.c10n.asn1.pkcs15;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.universal.ASN1Boolean;
import com.c10n.asn1.universal.BitString;
import com.c10n.asn1.universal.GeneralizedTime;
import com.c10n.asn1.universal.Sequence;

import java.io.IOException;

public class CommonKeyAttributes extends Sequence {
	public Identifier iD;
	public BitString usage;
	@Optional
	public ASN1Boolean _native;
	@Optional
	public BitString accessFlags;
	@Optional
	public Reference keyReference;
	@Optional
	public GeneralizedTime startDate;
	/**
	 * endDate gets the context-specific tag 0 so that, when startDate is absent, the two optional
	 * times cannot be confused.
	 */
	@Tag(0x80)
	@Optional
	public GeneralizedTime endDate;

	@Override
	public void encodeTo(Encoder encoder) throws IOException, ASN1Exception {
		// a true native flag is left out of the encoding
		if (null != _native && _native.booleanValue()) {
			_native = null;
		}
		super.encodeTo(encoder);
	}
	
}
