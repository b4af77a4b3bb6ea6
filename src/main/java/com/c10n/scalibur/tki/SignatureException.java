package com.c10n.scalibur.tki;

/**
 * Exeption thrown in case of a signing failure.
 *
 */
public class SignatureException extends TkiException {
    /**
     * Constructs a new exception with null as its detail message.
     */
    public SignatureException() {
    }

   /**
    * Constructs a new exception with the specified detail message.
    *
    * @param message the detail message. The detail message is saved
    * for later retrieval by the {@link #getMessage()} method.
    */
    public SignatureException(final String message) {
        // This name also exists as java.security.SignatureException. Classes here that use both
        // write the JDK one fully qualified to keep them apart.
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
    public SignatureException(final Throwable cause) {
        // Catching TkiException also catches this exception, so a catch for it must come before
        // any TkiException catch.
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
    public SignatureException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
