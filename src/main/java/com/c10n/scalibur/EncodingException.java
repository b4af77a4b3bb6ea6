/*
 * Adds nothing to SCaliburException beyond the four usual constructors, which pass message and
 * cause straight up.
 */
package com.c10n.scalibur;

        public class EncodingException extends SCaliburException {

        public EncodingException() {
        }
        
        public EncodingException(String message) {
                super(message);
        }

        public EncodingException(Throwable cause) {
                super(cause);
        }

        public EncodingException(String message, Throwable cause) {
                super(message, cause);
        }
        
        
}
