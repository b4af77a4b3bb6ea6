package com.c10n.scalibur;

// PACE password reference values sent to the card
public enum PacePinType {
	CAN(0x02), PIN(0x03), PUK(0x04);

	public final byte value;

	private PacePinType(int value) {
		// The cast keeps only the low eight bits, and every listed value fits.
		this.value = (byte) value;
	}
}
