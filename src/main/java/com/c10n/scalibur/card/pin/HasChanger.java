/*
 * PIN marker that supplies a Changer to change the PIN.
 */
package com.c10n.scalibur.card.pin;

public interface HasChanger extends PinMarker {
	public Changer getChanger();
}
