/*
 * Holds a PacePinType and the password characters in public, mutable fields.
 */
package com.c10n.scalibur;

public class PACECredential {
	public PacePinType pinType;
	public char[] pin;

	public PACECredential(PacePinType pinType, char[] pin) {
		this.pinType = pinType;
		this.pin = pin;
	}
}
