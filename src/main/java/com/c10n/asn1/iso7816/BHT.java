/*
 * Template of primitive header fields, most of them optional, with a nested BMoCParameters under
 * tag 0xB1. The class declares no tag of its own; BIT holds it under tag 0xA1.
 */
package com.c10n.asn1.iso7816;

import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;

public class BHT extends Constructed {

	private static final long serialVersionUID = -88958188666043595L;

	@Tag(0x80)	@Optional
	public GenericPrimitive patronHeader;
	@Tag(0x90)	@Optional
	public GenericPrimitive index;
	@Tag(0x81)	@Optional
	public GenericPrimitive biometricType;
	@Tag(0x82)	@Optional
	public GenericPrimitive biometricSubtype;
	@Tag(0x83)	@Optional
	public GenericPrimitive creationDateAndTime;
	@Tag(0x84)	@Optional
	public GenericPrimitive creator;
	@Tag(0x85)	@Optional
	public GenericPrimitive validityPeriod;
	@Tag(0x86)	@Optional
	public GenericPrimitive productIdentifier;
	@Tag(0x87)
	public GenericPrimitive formatOwner;
	@Tag(0x88)
	public GenericPrimitive formatType;
	@Tag(0xB1) @Optional
	public BMoCParameters bMoCParameters;

}
