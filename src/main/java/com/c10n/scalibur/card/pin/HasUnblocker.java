/*
 * PIN marker that supplies an Unblocker, which verifies the PUK and then unblocks the PIN.
 */
package com.c10n.scalibur.card.pin;

public interface HasUnblocker extends PinMarker {
	public Unblocker getUnblocker();
}
