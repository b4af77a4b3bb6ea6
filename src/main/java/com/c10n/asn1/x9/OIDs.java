/*
 * String constants for object identifiers, each built by appending one arc to the previous
 * constant.
 */
package com.c10n.asn1.x9;

public class OIDs
{
	public static final String ansi_X9_62 = "1.2.840.10045";
	
	public static final String id_publicKeyType = ansi_X9_62 + ".2";
	
	public static final String id_ecPublicKey = id_publicKeyType + ".1";
}
