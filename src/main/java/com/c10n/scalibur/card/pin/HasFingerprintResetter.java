/*
 * PIN marker that supplies a FingerprintResetter, which verifies a fingerprint and then resets the
 * PIN.
 */
package com.c10n.scalibur.card.pin;

public interface HasFingerprintResetter extends PinMarker{
	public FingerprintResetter getFingerprintResetter();
}
