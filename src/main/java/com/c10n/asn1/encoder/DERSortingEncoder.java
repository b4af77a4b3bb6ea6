package com.c10n.asn1.encoder;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Fast DER encoder streaming directly to output stream without first 
 * encoding sub elements and then concatenate the result taking the 
 * cost of a one level deeper hierarchy, meaning they have to be encoded
 * and put into a buffer. The encoding is then concatenated from the
 * buffers of encoded children, to allow sorting of these even at 
 * run-time generated children (i.e. dynamic loops / repetition nodes).
 * 
 *  The {@link Encoder} feeling: cost to gain flexibility.
 */
public class DERSortingEncoder extends DEREncoder {
    
    /**
     * Compares the encodings as unsigned octets, as DER orders a SET OF. A shorter prefix sorts
     * first. Identical encodings are all kept.
     */
    private static final Comparator<byte[]> DER_ORDER = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] o1, byte[] o2) {
            int min = Math.min(o1.length, o2.length);
            for (int i = 0; i < min; i++) {
                if ((o1[i] & 0xFF) < (o2[i] & 0xFF)) return -1;
                if ((o1[i] & 0xFF) > (o2[i] & 0xFF)) return 1;
            }
            if (o1.length < o2.length) return -1;
            if (o1.length > o2.length) return 1;
            return 0;
        }
    };

    private List<byte[]> elements = new ArrayList<byte[]>();
    
    /**
     * One bound covers the combined bytes of all children, even though its target stream is
     * swapped for each child.
     */
    BoundedOutputStream bounded = new BoundedOutputStream(null);
    
    /**
     * Ctor.
     * 
     * @param target the stream to send bytes to
     * @throws IOException if an error occurs during writes to target
     */
    public DERSortingEncoder(OutputStream target) throws IOException {
        super(target, true);
    }

    public void writeTagLength(int tag, int length) throws IOException, ASN1Exception {
        super.writeTagLength(tag, length);
        // A length of -1 leaves the children unbounded.
        bounded.reset(length);
    }
    
    public void write(int tag, ASN1Object obj)
            throws IOException, ASN1Exception {
        // Each child is fully encoded into its own buffer, so it can be ordered by its bytes.
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bounded.setStream(bout);
        DEREncoder encoder = new DEREncoder(bounded, false);
        encoder.write(tag, obj);
        encoder.flush();

        byte[] encoding = bout.toByteArray();
        elements.add(encoding);
        pass1Length += encoding.length;
    }
    
    public void write(byte[] data) throws IOException {
        // Content must come through write(int, obj) so that it can be sorted.
        throw new IllegalArgumentException("write(byte[] octets) in DERSortingEncoder should never be called");
    }
    
    public void flush() throws IOException, ASN1Exception {
        // There is no write-through here. The header always follows the buffering of every child,
        // and the children follow in sorted order.
        if (outerTag != null) {
            if (externalLength != -1) {
                if (externalLength != pass1Length) 
                    throw new IllegalArgumentException("computed length != declared length");
            }
            out.write(encodeTag(outerTag));
            out.write(encodeLength(pass1Length));
            out.reset(pass1Length);
        }
        elements.sort(DER_ORDER);
        for (byte[] encoded : elements) {
            out.write(encoded);
        }
        out.reset();
    }
    
    public boolean isWriteThrough() {
        // Always false, so a parent always queues this encoder for pass 2.
        return false;
    }
}
