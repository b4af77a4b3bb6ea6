package com.c10n.scalibur.tki;

/**
 *  Exception thrown in case of Key Handling failures
 *
 */
public class KeyHandlingException extends TkiException {

    /**
     * This stays null unless one of the constructors taking a keyIdentifier was used.
     */
    private String keyIdentifier;

    /**
     * This returns null for exceptions built without a key identifier.
     */
    public String getKeyIdentifier() {
        return keyIdentifier;
    }
   /**
    * Constructs a new exception with null as its detail message.
    */
    public KeyHandlingException() {
    }

   /**
    * Constructs a new exception with the specified detail message.
    *
    * @param message the detail message. The detail message is saved
    * for later retrieval by the {@link #getMessage()} method.
    */
    public KeyHandlingException(final String message) {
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
    public KeyHandlingException(final Throwable cause) {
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
    public KeyHandlingException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new exception with the specified detail message and identifier of affected key.
     *
     * @param message the detail message (which is saved for later retrieval
     * by the {@link #getMessage()} method).
     * @param keyIdentifier identifier of key which causes this exception.
     */
    public KeyHandlingException(final String message, final String keyIdentifier) {
        super(message);
        // The identifier is set after super(message), so getMessage() does not contain it.
        this.keyIdentifier = keyIdentifier;
    }

    /**
     * Creates a new exception with the specified cause, a detail
     * message of {@code (cause==null ? null : cause.toString())}
     * (which typically contains the class and detail message
     * of {@code cause}), and the identifier of the affected key.
     *
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method).
     * (A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.)
     * @param keyIdentifier identifier of key which causes this exception.
     */
    public KeyHandlingException(final Throwable cause, final String keyIdentifier) {
        super(cause);
        // With this constructor, the detail message comes from the cause, and the identifier is
        // kept only in the field.
        this.keyIdentifier = keyIdentifier;
    }


    /**
     * Constructs a new exception with the specified detail message, cause and the identifier of the affected key.
     *
     * @param message the detail message (which is saved for later retrieval by the {@link #getMessage()} method).
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method).
     * (A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.)
     * @param keyIdentifier identifier of affected key
     */
    public KeyHandlingException(final String message, final Throwable cause, final String keyIdentifier) {
        super(message, cause);
        // The message, cause and identifier are all kept separately.
        this.keyIdentifier = keyIdentifier;
    }
}
