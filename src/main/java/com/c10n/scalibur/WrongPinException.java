/*
 * Exception for a rejected PIN that can carry the number of tries left; the count stays -1 unless
 * a constructor sets it.
 */
package com.c10n.scalibur;

/**
 * WRONG PIN Exception.
 *
 */
public class WrongPinException extends PinException {
    private int retries = -1;

    public WrongPinException() {
    }

    public WrongPinException(int retries) {
        this.retries = retries;
    }

    public WrongPinException(String message) {
        super(message);
    }

    public WrongPinException(String message, int retries) {
        super(message);
        this.retries = retries;

    }

    public WrongPinException(Throwable cause) {
        super(cause);
    }

    /**
     * Builds the message from the count, so 2 gives "2 tries remaining." with a trailing period.
     */
    public WrongPinException(Throwable cause, int retries) {
        super(retries + " tries remaining.", cause);
        this.retries = retries;
    }

    public WrongPinException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongPinException(String message, Throwable cause, int retries) {
        super(message, cause);
        this.retries = retries;
    }

    public int getRetries() {
        return retries;
    }
}
