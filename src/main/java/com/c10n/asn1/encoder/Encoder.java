package com.c10n.asn1.encoder;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;

import java.io.IOException;

/**
 * An encoder for ASN.1 structures.
 * <p>
 * The primary implementation of this interface targets the DER encoding.
 * The DER encoder will sort all elements that are annotated with @Sort
 * in any class level (even in super classes).
 */
public abstract class Encoder {
    
    public Encoder() {
        
    }
    
    /**
     * Encoding for the given TLV (Tag, Length, Value) components.
     * 
     * @param tag the tag to encode.
     * @param length the length of the value to be encoded.
     * @throws IOException if some error writing to the stream target occurred.
     * @throws ASN1Exception if the value has not been or is too large to encode.
     */
    public abstract void writeTagLength(int tag, int length) throws IOException, ASN1Exception;
    
    /**
     * Raw value bytes for the current TLV. Call writeTagLength first so that they fall under its
     * length.
     */
    public abstract void write(byte[] buffer) throws IOException;
    
    /**
     * Writes the given ASN.1 structure using its natural tag.
     * 
     * @param obj the value to write
     * @throws IOException if some error writing to the stream target occurred.
     * @throws ASN1Exception if the value has not been or is too large to encode.
     */
    public void write(ASN1Object obj) throws IOException, ASN1Exception {
        // Uses the tag the object reports through getTag. Pass an explicit tag to override it.
        this.write(obj.getTag(), obj);
    }
    
    /**
     * Writes the given ASN.1 structure using the given tag.
     * 
     * @param tag the tag to use
     * @param obj the ASN1 value to write
     * @throws IOException if some error writing to the stream target occurred.
     * @throws ASN1Exception if the value has not been or is too large to encode.
     */
    public abstract void write(int tag, ASN1Object obj) 
            throws IOException, ASN1Exception;
    
    /**
     * Flushes out the content to the target.
     * 
     * @throws IOException if some error writing to the stream target occurred.
     * @throws ASN1Exception if the value has not been or is too large to encode.
     */
    public void flush() throws IOException, ASN1Exception {
        
    }

}
