package com.c10n.asn1.encoder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class adds functionality for bounding the number of bytes written.
 * {@link BoundedOutputStream} can be re-used by calling {@link #reset()}.
 */
public class BoundedOutputStream extends OutputStream {
    private OutputStream stream;
    /**
     * max is -1 while unbounded; count only advances while a bound is set.
     */
    private long count = 0, max = -1;
    
    public BoundedOutputStream(OutputStream stream) {
        this.stream = stream;
    }

    @Override
    public void write(int c) throws IOException {
        if (max > -1) {
            // Checked before the write, so the target never receives a byte past max.
            if (count >= max)
                throw new IOException("More than max bytes written");
            stream.write(c);
            count++;
        } else {
            stream.write(c);
        }
    }
    
    /**
     * Resets counters from earlier usages.
     * Further use of this stream is allowed without more checking of number of bytes written.
     * 
     * @throws IOException 
     *      if the number of bytes written does not match
     *      the number set in previous call to {@link #reset(long)}.
     */
    public void reset() throws IOException {
        reset(-1);
    }
    
    /**
     * Resets counters from earlier usages.
     * Further use of this stream is only allowed until given {@code max} bytes are written.
     * 
     * @param max max number of bytes that is accepted as written.
     * 
     * @throws IOException 
     *      if the number of bytes written does not match
     *      the number set in previous call to {@link #reset(long)}.
     */
    public void reset(long max) throws IOException {
        // A bounded section must be filled exactly. Writing fewer bytes than announced fails here,
        // on the next reset.
        if (this.max > -1 && count != this.max)
            throw new IOException("count != max in checkCount");
        this.count = 0;
        this.max = max;
    }

    @Override
    public void flush() throws IOException {
        stream.flush();
    }

    public void setStream(OutputStream stream) {
        this.stream = stream;
    }
}
