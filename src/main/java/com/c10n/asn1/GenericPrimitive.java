/*
 * Raw ASN.1 primitive holding the content bytes of an element without interpreting them. parse
 * reads the value stream of the TLV, or the concatenated inner segments when the class carries an
 * @InnerTag, either until the stream ends for length -1 or for exactly the declared length. The
 * bytes are written back through the encoder unchanged, shown as spaced hex by toString and dump,
 * and getTag reports the tag with its constructed bit cleared.
 */
package com.c10n.asn1;

import com.c10n.asn1.annotation.InnerTag;
import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.parser.TLVObject;
import com.c10n.utilities.coder.Hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public class GenericPrimitive extends ASN1Object
{
    private static final long serialVersionUID = 5238177698937415476L;

    private static final int READ_CHUNK_SIZE = 8192;

    protected byte[] value;

    public static boolean checkTag(Class<? extends ASN1Object> type, int tag)
    {
        if ( new ParsedTag(tag).isConstructed() )
        {
            final InnerTag innerTag = getRecursiveAnnotation(type, InnerTag.class);
            if ( innerTag != null && innerTag.value() != -1 )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void parse(final TLVObject tlv) throws ASN1Exception, IOException
    {
        dynamicTag = tlv.getTag();
        final InnerTag innerTag = getRecursiveAnnotation(getClass(), InnerTag.class);

        final InputStream inner;
        // With an inner tag, the value is the concatenation of the segments carrying that tag
        // inside a constructed encoding.
        if ( innerTag != null && innerTag.value() != -1 )
        {
            inner = tlv.getConcatenatedValueStreams(new ParsedTag(innerTag.value()));
        }
        else
        {
            inner = tlv.getValueStream();
        }
        // A length of -1 means no declared length, so the stream is read to its end; other
        // negative values are rejected below.
        int length = tlv.getLength();
        if ( length == -1 )
        {
            // reading till end
            final int maxLength = tlv.getMaxLength();
            final ByteArrayOutputStream buffer;
            // The buffer is presized only when the TLV reports a maximum length.
            if ( maxLength == -1 )
            {
                buffer = new ByteArrayOutputStream();
            }
            else
            {
                buffer = new ByteArrayOutputStream(maxLength);
            }

            int value;
            while ( (value = inner.read()) != -1 )
            {
                buffer.write(value);
            }
            this.value = buffer.toByteArray();
        }
        else
        {
            // definite length; the buffer grows only as data actually arrives
            if ( length < 0 )
            {
                throw new ASN1Exception("Invalid length " + length);
            }
            // Reads in chunks of at most 8192 bytes: length 20000 takes 8192, 8192, then 3616
            // bytes; length 0 allocates empty arrays, skips the loop and yields an empty value. A
            // stream ending early throws instead of returning a short value.
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, READ_CHUNK_SIZE));
            final byte[] chunk = new byte[Math.min(length, READ_CHUNK_SIZE)];
            int remaining = length;
            while ( remaining > 0 )
            {
                final int count = inner.read(chunk, 0, Math.min(chunk.length, remaining));
                if ( count == -1 )
                {
                    throw new ASN1Exception("Unexpected EOF");
                }
                buffer.write(chunk, 0, count);
                remaining -= count;
            }
            value = buffer.toByteArray();
        }
    }

    public byte[] getValue()
    {
        return value;
    }

    public void setValue(byte[] value)
    {
        this.value = value;
    }

    /**
     * Length of the stored bytes, so a value must be set before this is called.
     */
    public int getLength()
    {
        return getValue().length;
    }

    public void encodeTo(Encoder encoder) throws IOException
    {
        encoder.write(getValue());
    }

    @Override
    public String toString()
    {
        if ( value != null )
        {
            return Hex.encode(value, " ");
        }
        else
        {
            return null;
        }
    }

    @Override
    public void dumpContent(PrintWriter writer, String indention)
    {
        writer.println(toString());
    }

    public GenericPrimitive()
    {
    }

    public GenericPrimitive(int tag, byte[] value)
    {
        setDynamicTag(new ParsedTag(tag));
        setValue(value);
    }

    @Override
    public int getTag() throws ASN1Exception
    {
        // Clears the constructed bit on the stored tag itself, so a value parsed from a segmented
        // constructed encoding is reported, and encoded, under its primitive tag.
        if (null != dynamicTag && dynamicTag.isConstructed()) {
            dynamicTag.setConstructed(false);
        }
        return super.getTag();
    }
}
