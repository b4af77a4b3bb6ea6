package com.c10n.scalibur.card.fp;

/**
 * Restricts access to <link>ExistenceTester</link> objects.
 */
public interface HasExistenceTester extends FpMarker {
    /**
     * Allows to determine whether a fingerprint exists in card or not.
     *
     * @return a <link>ExistenceTester</link> instance
     */
    ExistenceTester getExistenceTester();

}
