package com.c10n.scalibur.card.pin;

import com.c10n.scalibur.card.Marker;

/**
 * This type represents all support interfaces for a PIN.
 */
public interface PinMarker extends Marker {

}
