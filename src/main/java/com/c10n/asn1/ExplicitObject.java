/*
 * Wrapper for explicitly tagged values: an outer element whose content is exactly one complete
 * inner element. Constructed and Choice create it with the declared field type, then either parse
 * a TLV into inner or set inner and encode it. newInnerObject is the hook Constructed overrides to
 * build the inner value.
 */
package com.c10n.asn1;

import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.parser.Parser;
import com.c10n.asn1.parser.TLVObject;

import java.io.IOException;
import java.io.PrintWriter;

public class ExplicitObject extends ASN1Object
{
    private static final long serialVersionUID = -5474317710505574041L;
    
    /**
     * Class the single inner element is created as when parsing.
     */
    protected Class<? extends ASN1Object> type;
    public ASN1Object inner;

    public ExplicitObject(Class<? extends ASN1Object> type)
    {
        this.type = type;
    }

    @Override
    public void encodeTo(Encoder encoder) throws IOException, ASN1Exception
    {
        // The inner value is written as a complete element, so its own tag and length end up
        // inside the outer element's content.
        encoder.write(inner);
    }

    public ASN1Object newInnerObject(TLVObject tlv) throws ASN1Exception, IOException
    {
        return tlv.newASN1Object(type);
    }

    @Override
    public void parse(TLVObject tlv) throws ASN1Exception, IOException
    {
        this.dynamicTag = tlv.getTag();

        final Parser cparser = tlv.getChildParser();

        // Reads only the first child of the outer element and closes the child parser afterwards.
        inner = newInnerObject(cparser.read());
        cparser.close();
    }

    @Override
    public void dumpContent(PrintWriter writer, String indention) throws ASN1Exception
    {
        inner.dumpContent(writer, indention);
    }
}
