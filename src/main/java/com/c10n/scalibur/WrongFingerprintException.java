/*
 * Exception for a rejected fingerprint check that can carry the number of tries left. Constructors
 * without a retries argument leave the count at -1, which getRetries then returns.
 */
package com.c10n.scalibur;

/**
 * Wrong FINGERPRINT Exception.
 *
 */
public class WrongFingerprintException extends PinException {
    private int retries = -1;

    public WrongFingerprintException() {
    }

    public WrongFingerprintException(int retries) {
        this.retries = retries;
    }

    public WrongFingerprintException(String message) {
        super(message);
    }

    public WrongFingerprintException(String message, int retries) {
        super(message);
        this.retries = retries;

    }

    public WrongFingerprintException(Throwable cause) {
        super(cause);
    }

    /**
     * Builds the message from the count, so 3 gives "3 tries remaining".
     */
    public WrongFingerprintException(Throwable cause, int retries) {
        super(retries + " tries remaining", cause);
        this.retries = retries;
    }

    public WrongFingerprintException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongFingerprintException(String message, Throwable cause, int retries) {
        super(message, cause);
        this.retries = retries;
    }

    public int getRetries() {
        return retries;
    }
}
