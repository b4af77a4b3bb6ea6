package com.c10n.scalibur.card.kobj;

/**
 * Restricts access to <link>Signer</link> objects.
 */
public interface HasSigner extends KeyObjectMarker {
    /**
     * Returns a supplier to sign data by using key's
     *
     * @return a <link>Signer</link> instance
     */
    Signer getSigner();
}
