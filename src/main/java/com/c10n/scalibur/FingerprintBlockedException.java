/*
 * A PinException subtype, so handlers for PinException or ChannelException also catch it. Each of
 * its four constructors only forwards the message and cause to the parent.
 */
package com.c10n.scalibur;

@SuppressWarnings("serial")
public class FingerprintBlockedException extends PinException {
    public FingerprintBlockedException() {
        super();
    }

    public FingerprintBlockedException(String message) {
        super(message);
    }

    public FingerprintBlockedException(Throwable cause) {
        super(cause);
    }

    public FingerprintBlockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
