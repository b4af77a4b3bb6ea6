/*
 * Passes every byte on to the wrapped stream and also echoes it to System.err as hex followed by a
 * space. Array writes are not overridden, so OutputStream's default sends them through write(int)
 * one byte at a time, echoing each.
 */
package com.c10n.scalibur;

import com.c10n.utilities.coder.HexEncoderOutputStream;

import java.io.IOException;
import java.io.OutputStream;

        public class DumpOutputStream extends OutputStream {
        
        HexEncoderOutputStream hos;
        OutputStream os;
        
        public  DumpOutputStream (OutputStream os){
                this.os = os;
                hos = new HexEncoderOutputStream(System.err);
        }
        
        @Override
        public void write(int b) throws IOException {
                hos.write(b);
                // The space comes straight from System.err, separate from the hex stream, so its
                // placement relative to the hex digits depends on when hos flushes.
                System.err.print(" ");
                os.write(b);
        }

        /**
         * Flushes the hex dump and then os.
         */
        @Override
        public void flush() throws IOException {
                hos.flush();
                os.flush();
        }

        /**
         * Closes os; System.err stays open.
         */
        @Override
        public void close() throws IOException {
                hos.flush();
                os.close();
        }
        
}
