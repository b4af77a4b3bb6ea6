package com.c10n.scalibur.ngeid.card.fp;

import com.c10n.scalibur.card.fp.FpMarker;

/**
 * Marker interface to identify Fingerprint objects that have a reset operation. 
 *
 */
public interface HasPukResetter extends FpMarker {
	/**
	 * Returns the operation that replaces this fingerprint's reference minutiae after the PUK is
	 * verified.
	 */
	PukResetter getPukResetter();
}
