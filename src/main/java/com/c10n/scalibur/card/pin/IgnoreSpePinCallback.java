package com.c10n.scalibur.card.pin;

/**
 * Marker interface marking a {@link PinCallback} to ignore the SPE and also not
 * invoke the SPE even if there is one
 *
 */
public interface IgnoreSpePinCallback extends PinCallback {

}
