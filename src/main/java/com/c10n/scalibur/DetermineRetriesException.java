/*
 * A PinException that carries a retry count in a public mutable field. The count stays
 * Integer.MAX_VALUE unless the int constructor supplies a value.
 */
package com.c10n.scalibur;

        public class DetermineRetriesException extends PinException {

        public int retries = Integer.MAX_VALUE;
        
        public DetermineRetriesException(int retries) {
                this.retries = retries;
        }
        
        public DetermineRetriesException() {
        }

        public DetermineRetriesException(String message) {
                super(message);
        }

        public DetermineRetriesException(Throwable cause) {
                super(cause);
        }

        public DetermineRetriesException(String message, Throwable cause) {
                super(message, cause);
        }

}
