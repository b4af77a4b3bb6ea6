/*
 * Unchecked failure reported by the peer, holding only the peer's error code, which is also the
 * message; the details stay in the peer's log.
 */
package com.c10n.recares;

import java.util.UUID;

public class RecaresRemoteException extends RuntimeException {
    UUID errorCode = null;

    public UUID getErrorCode() {
        return errorCode;
    }
    
    public RecaresRemoteException(UUID errorCode) {
        this(errorCode.toString(), errorCode);
    }

    public RecaresRemoteException(String message, UUID errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
    
}
