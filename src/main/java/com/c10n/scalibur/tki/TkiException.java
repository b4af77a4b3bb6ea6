package com.c10n.scalibur.tki;

import com.c10n.scalibur.SCaliburException;

/**
 * Exception which is thrown in case of general Exceptions in the TKI stack.
 *
 * This Class is a super class which is to be thrown when a mayor failure occurres.
 *
 */
public class TkiException extends SCaliburException {
    /**
     * Constructs a new exception with null as its detail message.
     */
    public TkiException() {
    }

    /**
     * Constructs a new exception with the specified detail message.
     *
     * @param message the detail message. The detail message is saved
     * for later retrieval by the {@link #getMessage()} method.
     */
    public TkiException(final String message) {
        // KeyHandlingException and SignatureException both extend this class, so catching
        // TkiException catches them as well. Any catch for those subclasses must be listed before
        // a TkiException catch.
        super(message);
    }

    /**
     * Creates a new exception with the specified cause and a detail
     * message of {@code (cause==null ? null : cause.toString())}
     * (which typically contains the class and detail message
     * of {@code cause}).
     * This constructor is useful for exceptions that are
     * little more than wrappers for other throwables.
     *
     * @param cause the cause (saved for later retrieval by the
     * {@link #getCause()} method). (A {@code null}
     * value is permitted, and indicates that the cause
     * is nonexistent or unknown.)
     */
    public TkiException(final Throwable cause) {
        // The detail message is taken from the cause, so the cause's class name appears in
        // getMessage().
        super(cause);
    }

    /**
     * Constructs a new exception with the specified detail message
     * and cause.
     *
     *  Note that the detail message associated with
     *  {@code cause} is <i>not</i> automatically incorporated
     * into this exception's detail message.
     *
     * @param message the detail message (which is saved for later retrieval
     * by the {@link #getMessage()} method).
     * @param cause the cause (which is saved for later retrieval by the
     * {@link #getCause()} method). (A {@code null} value is
     * permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public TkiException(final String message, final Throwable cause) {
        // The message and cause are kept separately. The cause's message is not merged into this
        // one.
        super(message, cause);
    }
}
