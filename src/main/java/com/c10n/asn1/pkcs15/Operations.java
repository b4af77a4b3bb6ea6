/*
 * Bit string type for operation flags, adding no members to BitString.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.BitString;

public class Operations extends BitString {
	
}
