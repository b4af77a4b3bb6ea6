package com.c10n.scalibur.card.kobj;

import com.c10n.scalibur.card.Marker;

/**
 * A marker for all card functionality based on JC Key objects.
 */
public interface KeyObjectMarker extends Marker {
}
