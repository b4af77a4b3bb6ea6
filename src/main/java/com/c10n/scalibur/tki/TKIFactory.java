package com.c10n.scalibur.tki;

/**
 * Factory Pattern used to initialise generic terminal key Interface.
 *
 * Similar to the Builder methodology.
 *
 */
public class TKIFactory {

    /**
     * Adds a credential; currently has no effect.
     *
     * @return this factory
     */
    public TKIFactory addCredential() {
        // Calls can be chained, and nothing is stored.
        return this;
    }

    /**
     * Build Method for a Terminal Key Interface.
     *
     * @return currently always null
     */
    public AbstractTerminalKey build() {
        // Callers must handle a null result.
        return null;
    }
}
