/*
 * PIN marker with a single getter that supplies a Verifier.
 */
package com.c10n.scalibur.card.pin;

public interface HasVerifier extends PinMarker {
	public Verifier getVerifier();
}
