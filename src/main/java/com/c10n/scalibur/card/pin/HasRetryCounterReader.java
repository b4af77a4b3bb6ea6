/*
 * PIN marker that supplies a RetryCounterReader, which reports Integer.MAX_VALUE as its configured
 * maximum.
 */
package com.c10n.scalibur.card.pin;

public interface HasRetryCounterReader extends PinMarker {
	public RetryCounterReader getRetryCounterReader();
}
