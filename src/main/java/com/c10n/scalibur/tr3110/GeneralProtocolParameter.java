/*
 * Holds the five settings of a protocol (key exchange, cipher, cipher key size, mode and token
 * algorithm), which a subclass writes once through init and callers read through the same-named
 * getters. The constructor ignores its OID, so a subclass must call init; otherwise every string
 * getter returns null and cipherKeySize returns 0.
 */
package com.c10n.scalibur.tr3110;

import com.c10n.asn1.universal.ObjectIdentifier;

abstract class GeneralProtocolParameter {

    protected static final int TRIPPLEDES_KEY_SIZE = 128;

    private String keyExchange;
    private String cipher;
    private int cipherKeySize;
    private String mode;
    private String authToken;

    protected void init(String keyExchange, String cipher, int cipherKeySize,
            String mode, String authToken) {
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.cipherKeySize = cipherKeySize;
        this.mode = mode;
        this.authToken = authToken;
    }

    public GeneralProtocolParameter(ObjectIdentifier oid) {

    }

    public String keyExchange() {
        return this.keyExchange;
    }

    public String cipher() {
        return this.cipher;
    }

    public int cipherKeySize() {
        return this.cipherKeySize;
    }

    public String mode() {
        return this.mode;
    }

    public String authToken() {
        return this.authToken;
    }
}
