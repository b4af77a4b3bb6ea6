/*
 * A ChannelException that can carry a data-group index. The index stays -1 unless the
 * three-argument constructor sets it, and getDG returns it unchanged.
 */
package com.c10n.scalibur;

                public class DataGroupAccessException extends ChannelException {

        int dgIndex = -1;

        public DataGroupAccessException() {
        }

        public DataGroupAccessException(String message) {
                super(message);
        }

        public DataGroupAccessException(Throwable cause) {
                super(cause);
        }

        public DataGroupAccessException(String message, Throwable cause) {
                super(message, cause);
        }

        public DataGroupAccessException(String message, int dgIndex, Throwable cause) {
                super(message, cause);
                this.dgIndex = dgIndex;
        }

        public int getDG() {
                return dgIndex;
        }

}
