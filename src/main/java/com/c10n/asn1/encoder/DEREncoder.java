package com.c10n.asn1.encoder;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.annotation.Sort;
import com.c10n.utilities.coder.Hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Fast DER encoder streaming directly to output stream without first 
 * encoding sub elements and then concatenate the result but at the 
 * cost of calculating the total size of the result which may or may
 * not result in multiple complete encoding processes.
 * <p>
 * The {@link Encoder} feeling: Cost to minimize size.
 */
public class DEREncoder extends Encoder {
    
    BoundedOutputStream out;

    /**
     * Hex trace of the output, marked as tag|length<value>. Sub encoders append to their parent's
     * buffer.
     */
    private StringBuffer niceOut;
    private char EndOfTag = '|';
    private char EndOfLen = '<';
    private char EndOfVal = '>';
    private boolean delay;
    
    /**
     * Sum of the full encoded sizes (tag, length and value) of the children written so far.
     */
    int pass1Length = 0;
    /**
     * null until writeTagLength is called; while null, flush writes no header of its own.
     */
    Integer outerTag = null;
    /**
     * -1 means the length is not known yet, so the header has to wait until pass 1 has summed the
     * content.
     */
    int externalLength = -1;
    
    static class ObjectEntry {
        /** only used in pass 2 */
        public int size;
        
        /** tag used in case of delayed / sorted encoding */
        public int tag;
        
        /** object used in case of delayed / sorted encoding */
        public ASN1Object obj;
        
        /** sub encoder will be used in pass2 if not null */
        public DEREncoder sub;
        
        public ObjectEntry(int size, int tag, ASN1Object obj, DEREncoder sub) {
            this.tag = tag;
            this.size = size;
            this.obj = obj;
            this.sub = sub;
        }
    }
    
    /**
     * Children whose bytes must wait until the outer header is written. flush drains them in
     * insertion order.
     */
    LinkedList<ObjectEntry> pass2 = new LinkedList<ObjectEntry>();
    
    /**
     * Ctor.
     * 
     * @param target the stream to send bytes to
     * @throws IOException if an error occurs during writes to target
     */
    public DEREncoder(OutputStream target) throws IOException {
        this(target, false);
    }
    
    /**
     * Ctor.
     * 
     * @param target the stream to send bytes to
     * @throws IOException if an error occurs during writes to target
     */
    public DEREncoder(OutputStream target, StringBuffer sb) throws IOException {
        this(target, sb, false);
    }
    
    public DEREncoder(OutputStream target, boolean delay) throws IOException {
        this(target, new StringBuffer(), delay);
    }

    public DEREncoder(OutputStream target, StringBuffer sb, boolean delay) throws IOException {
        out = new BoundedOutputStream (target);
        this.delay = delay;
        this.niceOut = sb;
    }

    private void setNiceOutForEncoder(StringBuffer sb) {
    	niceOut = sb;    	
    }

    public String getNiceOut() {
        return niceOut.toString();
    }
    
    public void writeTagLength(int tag, int length) throws IOException, ASN1Exception {
        flush(); // because switching of the outer sequence only happens when something is already flushed
        outerTag = tag;
        externalLength = length;
        // The length is already known, so the header goes out now. Its value bytes must then total
        // exactly length.
        if (isWriteThrough()) {
            byte[] tagNumberBytes = encodeTag(outerTag);
            byte[] codedLengthBytes = encodeLength(length);
            
            // Adds a space separator only if one is not already there.
            if (niceOut.length() == 0 || niceOut.charAt(niceOut.length()-1) != ' ') niceOut.append(" ");
    		niceOut.append(Hex.encode(tagNumberBytes)); 
    		niceOut.append(EndOfTag);
    		niceOut.append(Hex.encode(codedLengthBytes));
    		niceOut.append(EndOfLen);
            
    		out.write(tagNumberBytes);
            out.write(codedLengthBytes);
            out.reset(length);
        }        
    }
    
    public void write(byte[] data) throws IOException {
        if (!isWriteThrough()) {
            throw new IllegalArgumentException("Write of encoded objects in pass one should never happen");
        } 
        niceOut.append(Hex.encode(data));
        out.write(data);
    }

    public void write(int tag, ASN1Object obj)
            throws IOException, ASN1Exception {
        // A length of -1 means unknown. The child is then encoded in delayed mode just to learn
        // its size.
        int connectedLength = obj.getLength();
        int objectContent;
        
        // The delayed sub encoder writes nothing in pass 1. It is kept so that pass 2 can call its
        // flush.
        if (connectedLength == -1) {
            DEREncoder encoder = newEncoder(obj.getClass(), out, true);
            encoder.setNiceOutForEncoder(niceOut);
            encoder.writeTagLength(tag, connectedLength);
            obj.encodeTo(encoder);
            objectContent = encoder.size();
            pass2.add(new ObjectEntry(objectContent, tag, obj, encoder));
        } else if (isWriteThrough()) {
            DEREncoder encoder = newEncoder(obj.getClass(), out, false);
            encoder.setNiceOutForEncoder(niceOut);
            encoder.writeTagLength(tag, connectedLength);
            obj.encodeTo(encoder);
            niceOut.append(EndOfVal);
            objectContent = encoder.size();
            encoder.flush();
        } else {
            // Size is computed without encoding. For example, tag 0x30 with length 200 gives 1 + 2
            // + 200 = 203.
            objectContent = computeTagSize(tag) + computeLengthSize(connectedLength) + connectedLength;
            pass2.add(new ObjectEntry(objectContent, tag, obj, null));
        }
        pass1Length += objectContent;
    }
    
    /**
     * Write-through stops as soon as anything is queued. Later children then cannot overtake
     * earlier ones.
     */
    public boolean isWriteThrough() {
        if (delay) return false;
        if (outerTag != null) {
            if (externalLength == -1) return false;
        }
        if (!pass2.isEmpty()) return false; // once something is queued for pass2, later content must wait for it
        return true;
    }

    public void flush() throws IOException, ASN1Exception {
        // The deferred header is emitted with the summed pass1Length. A declared length must match
        // that sum.
        if (!isWriteThrough() && outerTag != null) {
            if (externalLength != -1) {
                if (externalLength != pass1Length) 
                    throw new IllegalArgumentException("computed length != declared length");
            }
            
            byte[] tagNumberBytes = encodeTag(outerTag);
            byte[] codedLengthBytes = encodeLength(pass1Length);
            if (niceOut.length() == 0 || niceOut.charAt(niceOut.length()-1) != ' ') niceOut.append(" ");
    		niceOut.append(Hex.encode(tagNumberBytes)); 
    		niceOut.append(EndOfTag);
    		niceOut.append(Hex.encode(codedLengthBytes));
    		niceOut.append(EndOfLen);
    		
            out.write(tagNumberBytes);
            out.write(codedLengthBytes);
            out.reset(pass1Length);
        }
        while (!pass2.isEmpty()) {
            ObjectEntry nextObject = pass2.poll();
            // Entries of known length were only measured in pass 1, so they are encoded now.
            if (nextObject.sub == null) { 
                nextObject.sub = newEncoder(nextObject.obj.getClass(), out, false);
                nextObject.sub.setNiceOutForEncoder(niceOut);
                nextObject.sub.writeTagLength(nextObject.tag, nextObject.obj.getLength());
                nextObject.obj.encodeTo(nextObject.sub);
            }
            nextObject.sub.flush();
    	    niceOut.append(EndOfVal + " ");
        }
        // Fails unless the bound set by the header was exactly filled, then removes the bound.
        out.reset();
        out.flush();
    }
    
    public int size() {
        // For example, tag 0x7F41 with 300 content bytes gives 2 + 3 + 300 = 305.
        return computeTagSize(outerTag) + computeLengthSize(pass1Length) + pass1Length;
    }
    
    public static int computeTagSize(int tag) {
        // Counts the bytes of the tag value, for example 0x7F41 needs 2. A negative tag takes all
        // 4 bytes and 0 takes 1.
        if (tag > 0) return (32 - Integer.numberOfLeadingZeros(tag) + 7) / 8;
        if (tag < 0) return 4;
        return 1;
    }
    
    public static int computeLengthSize(int length) {
        // Short form below 128. Otherwise one prefix byte plus the big-endian length bytes, so 300
        // takes 1 + 2 = 3.
        if (length < 128) {
            if (length >= 0) return 1;
            else throw new IllegalArgumentException("Negative length");
        }
        return (32 - Integer.numberOfLeadingZeros(length) + 7) / 8 + 1;
    }
    
    /**
     * The tag int is written as big-endian bytes, for example 0x7F41 becomes 7F 41.
     */
    public static byte[] encodeTag(int tag) {
        byte[] buffer = new byte[computeTagSize(tag)];
        for (int i = buffer.length-1; i >= 0; i--) {
            buffer[i] = (byte) (tag & 0xFF);
            tag >>>= 8; // unsigned shift so that negative tags end up as 0
        }
        if (tag != 0) throw new IllegalArgumentException("Encoded tag is bigger than computed tag size.");
        return buffer;
    }
    
    public static byte[] encodeLength(int length) {
        byte[] buffer = new byte[computeLengthSize(length)];
        if (length == -1) {
            buffer[0] = (byte) 0x80;
        } else if (length < 128) {
            buffer[0] = (byte) length;
        } else {    
            // The first byte holds 0x80 plus the byte count, so 300 encodes as 82 01 2C.
            buffer[0] = (byte) (0x80 | (buffer.length - 1));
            for (int i = buffer.length-1; i >= 1; i--) {
                buffer[i] = (byte) (length & 0xFF);
                length >>>= 8; // unsigned shift, the remaining value is checked below
            }
            if (length != 0) throw new IllegalArgumentException("Encoded length is bigger than computed length size.");
        }
        return buffer;
    }
    
    public static byte[] encode(ASN1Object obj) throws IOException, ASN1Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        encode(obj, bout);
        return bout.toByteArray();
    }
    
    public static void encode(ASN1Object obj, OutputStream out) throws IOException, ASN1Exception {
        // This top-level encoder has no outer tag. write(obj) supplies the object's own tag.
        DEREncoder encoder = new DEREncoder(out, false);
        encoder.write(obj);
        encoder.flush();        
    }
    
    /**
     * Creates a sub encoder; a sorting one if the class carries the Sort annotation.
     */
    static DEREncoder newEncoder(Class<? extends ASN1Object> clazz, OutputStream out, boolean delay) throws IOException {
        // A Sort annotation anywhere in the class hierarchy selects the sorting encoder, which
        // ignores delay.
        if (ASN1Object.getRecursiveAnnotation(clazz, Sort.class) != null) {
            return new DERSortingEncoder (out); 
        }
        return new DEREncoder(out, delay);
    }
}
