/*
 * Carries no state beyond PinException and forwards each message and cause unchanged, so any
 * PinException or ChannelException handler also catches it.
 */
package com.c10n.scalibur;

@SuppressWarnings("serial")
public class PinSuspendedException extends PinException {
    public PinSuspendedException() {
        super();
    }

    public PinSuspendedException(String message) {
        super(message);
    }

    public PinSuspendedException(Throwable cause) {
        super(cause);
    }

    public PinSuspendedException(String message, Throwable cause) {
        super(message, cause);
    }
}
