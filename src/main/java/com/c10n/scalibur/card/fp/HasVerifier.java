package com.c10n.scalibur.card.fp;

/**
 * Restricts access to <link>Verifier</link> objects.
 */
public interface HasVerifier extends FpMarker {
    /**
     * Returns a supplier to get the Verifier from card....
     *
     * @return a <link>Verifier</link> instance
     */
    Verifier getVerifier();
}
