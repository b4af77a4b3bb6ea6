package com.c10n.scalibur.card.fp;

/**
 * Restricts access to <link>RetryCounterReader</link> objects.
 */
public interface HasRetryCounterReader extends FpMarker {
    /**
     * Returns a supplier to get the RetryCounterReader from card.
     *
     * @return a <link>RetryCounterReader</link> instance
     */
    RetryCounterReader getRetryCounterReader();
}
