/*
 * A ChannelException that can carry an int result and a byte array of output data. Only the two
 * constructors that take them set these fields, so the others leave result at 0 and data null.
 * getOutputData returns the stored array itself.
 */
package com.c10n.scalibur;

        public class ExecutePACEException extends ChannelException {
        private int result;
        private byte[] data;

        public ExecutePACEException() {
        }

        public ExecutePACEException(String message, Throwable cause) {
                super(message, cause);
        }

        public ExecutePACEException(String message) {
                super(message);
        }

        public ExecutePACEException(Throwable cause) {
                super(cause);
        }
        
        public ExecutePACEException(int result, byte[] data) {
                this.result = result;
                this.data = data;
        }

        public ExecutePACEException(String message, int result, byte[] data) {
                super(message);
                this.result = result;
                this.data = data;
        }
        
        public int getResult() {
                return result;
        }

        public byte[] getOutputData() {
                return data;
        }
        
        
}
