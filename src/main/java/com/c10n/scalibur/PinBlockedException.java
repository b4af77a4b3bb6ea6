/*
 * Extends PinException and only forwards the message and cause, so handlers for PinException or
 * ChannelException catch it as well.
 */
package com.c10n.scalibur;

@SuppressWarnings("serial")
public class PinBlockedException extends PinException {
    public PinBlockedException() {
        super();
    }

    public PinBlockedException(String message) {
        super(message);
    }

    public PinBlockedException(Throwable cause) {
        super(cause);
    }

    public PinBlockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
