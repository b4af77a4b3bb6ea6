package com.c10n.scalibur.card.fp;

import com.c10n.scalibur.card.Marker;

/**
 * A marker for all card functionality based on JC fingerprint support.
 */
public interface FpMarker extends Marker {
}
