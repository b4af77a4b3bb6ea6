package com.c10n.scalibur.card;

/**
 * Marker interface for all callback interfaces.
 */
public interface Callback {

}
