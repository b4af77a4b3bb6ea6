/*
 * Bit string of biometric flags whose named values are listed in Bits, each paired with a fixed
 * integer.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.universal.BitString;

public class BiometricFlags extends BitString {
	static public enum Bits {
		local(0x01),
		change_disabled(0x02),
		unblock_disabled(0x03),
		initialized(0x04),
		/**
		 * The values are not contiguous: after 0x04 the next one is 0x08.
		 */
		disable_allowed(0x08),
		integrity_protected(0x09),
		confidentiality_protected(0x0a);
		
		public final int value;
		Bits(int value) {
			this.value = value;
		}
	}
}
