package com.c10n.recares;

import com.c10n.scalibur.SCaliburException;

/**
 * Raised for I/O and protocol failures while sending or receiving packets.
 */
public class RecaresException extends SCaliburException {

    public RecaresException() {
        super();
    }

    public RecaresException(String string) {
        super(string);
    }

    public RecaresException(Throwable thrwbl) {
        super(thrwbl);
    }

    public RecaresException(String string, Throwable thrwbl) {
        super(string, thrwbl);
    }

}
