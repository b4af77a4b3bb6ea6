/*
 * PIN marker that supplies a PukResetter, which verifies the PUK and then resets the PIN.
 */
package com.c10n.scalibur.card.pin;

public interface HasPukResetter extends PinMarker {
	public PukResetter getPukResetter();
}
