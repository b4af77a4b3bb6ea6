/*
 * Failure in this call layer, raised for a protocol id mismatch, unexpected packets, the depth
 * limit and wrapped I/O errors.
 */
package com.c10n.recares;

import com.c10n.scalibur.SCaliburException;

public class RecaresException extends SCaliburException {

    public RecaresException() {
        super();
    }

    public RecaresException(String message) {
        super(message);
    }

    public RecaresException(Throwable cause) {
        super(cause);
    }

    public RecaresException(String message, Throwable cause) {
        super(message, cause);
    }

}
