/*
 * Treats a BIT STRING as a wrapper around one encoded ASN.1 object of the given type, as used for
 * subject public keys. Encoding writes a zero unused-bits byte followed by the inner object.
 * Parsing reads the value octets, requires that leading zero, and parses one TLV from the rest
 * into inner through newInnerObject.
 */
package com.c10n.scalibur.asn1;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.ParsedTag;
import com.c10n.asn1.annotation.InnerTag;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.parser.Parser;
import com.c10n.asn1.parser.TLVObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * A special encapsulated/enclosing bit string for Subject Public Keys.
 * 
 * @param <Type> the type of the subject public key parsed out of this bit string.
 */
@Tag(3)
@InnerTag(3)
public class SPKBitString<Type extends ASN1Object> extends ASN1Object {
	private static final long serialVersionUID = -5474317710505574041L;

	/**
	 * Class instantiated by newInnerObject; set once by the constructor.
	 */
	protected Class<Type> type;
	public Type inner;
	
	/**
	 * The unused-bits count of the bit string, which is zero because the content is whole encoded
	 * bytes.
	 */
	public static final byte[] NULL_BYTE = new byte[] { 0 };
	
	public SPKBitString (Class<Type> type) {
		this.type = type;
	}
	
    @Override
    public void encodeTo (Encoder encoder) throws IOException, ASN1Exception {
    	// The count byte must come first, since parse checks and consumes it before reading the
    	// inner object.
    	encoder.write(NULL_BYTE);
    	encoder.write(inner);
    }

    public Type newInnerObject (TLVObject tlv) throws ASN1Exception, IOException {
    	return tlv.newASN1Object(type);
    }
    
    @Override
    public void parse (TLVObject tlv) throws ASN1Exception, IOException {
        this.dynamicTag = tlv.getTag();

        // With no annotation, or a value of -1, the value octets are read as they stand; otherwise
        // segments carrying the annotated tag are joined into one stream, as for a constructed bit
        // string.
        InnerTag annotation = getRecursiveAnnotation(getClass(), InnerTag.class);
        InputStream in;

        if ((annotation == null) || (annotation.value() == -1))
            in = tlv.getValueStream();
        else
            in = tlv.getConcatenatedValueStreams(new ParsedTag(annotation.value()));

        // read() returns -1 on empty content, so an empty bit string also fails here.
        if (in.read() != 0)
        	throw new ASN1Exception("Number of unused bits must be 0");

        Parser p = new BERParser(in, false);
        // Only the first TLV after the zero byte is read into inner.
        inner = newInnerObject(p.read());
        p.close();
    }

    @Override
    public void dumpContent (PrintWriter writer, String prefix) throws ASN1Exception {
        inner.dumpContent(writer, prefix);
    }
    
}
