/*
 * Holds an arbitrary ASN.1 element whose type is not known ahead of time. parse records the
 * incoming tag and, depending on its constructed bit, builds either a GenericConstructed or a
 * GenericPrimitive. Encoding, length and dumping all re-check that bit from getTag and delegate to
 * whichever of the two fields was filled.
 */
package com.c10n.asn1;

import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.parser.TLVObject;

import java.io.IOException;
import java.io.PrintWriter;

public class Any extends ASN1Object
{
    private static final long serialVersionUID = -1875826573682411372L;

    public GenericPrimitive primitive;
    public GenericConstructed constructed;

    /**
     * Accepts every tag, so checkStaticTag and Choice matching let an Any field take any element.
     */
    public static boolean checkTag(Class<? extends ASN1Object> type, int tag)
    {
        return true;
    }

    @Override
    public void encodeTo(Encoder encoder) throws IOException, ASN1Exception
    {
        // Depends on the tag from parse or setDynamicTag; the field that matches the constructed
        // bit must be set, the other is not consulted.
        if ( new ParsedTag(getTag()).isConstructed() )
        {
            constructed.encodeTo(encoder);
        }
        else
        {
            primitive.encodeTo(encoder);
        }
    }

    @Override
    public int getLength() throws ASN1Exception
    {
        if ( new ParsedTag(getTag()).isConstructed() )
        {
            return constructed.getLength();
        }
        else
        {
            return primitive.getLength();
        }
    }

    @Override
    public void parse(final TLVObject tlv) throws ASN1Exception, IOException
    {
        // The tag is stored first so later getTag calls choose the same branch that parse fills
        // here.
        setDynamicTag(tlv.getTag());

        if ( tlv.isConstructed() )
        {
            constructed = new GenericConstructed();
            constructed.parse(tlv);
        }
        else
        {
            primitive = new GenericPrimitive();
            primitive.parse(tlv);
        }
    }

    @Override
    public void dumpContent(PrintWriter writer, String indention) throws ASN1Exception
    {
        if ( new ParsedTag(getTag()).isConstructed() )
        {
            constructed.dumpContent(writer, indention);
        }
        else
        {
            primitive.dumpContent(writer, indention);
        }
    }
}
