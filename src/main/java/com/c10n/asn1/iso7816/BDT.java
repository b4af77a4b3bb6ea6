package com.c10n.asn1.iso7816;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.iso7816.proprietary.NTBiometricData;

/** 
 * An extract from Biometric Data Template (iso7816-11)
 * 
 */
@Tag( 0x7F2E )
public class BDT extends Constructed {

	private static final long serialVersionUID = 4309108757363835559L;

	@Tag(0x81)	@Optional
	public GenericPrimitive biometricData; // BDB

	/**
	 * NTBiometricData's class carries tag 0x7F2E, the same as BDT's own tag, yet this field is
	 * tagged 0xA2.
	 */
	@Tag(0xA2)	@Optional
	public NTBiometricData proprietary; // NT proprietary data information
}
