/*
 * Base for SEQUENCE OF or SET OF style values: a list of elements that all share one element
 * class. Parsing goes through Constructed.parse, whose child parser feeds constructFrom, and every
 * child read is turned into an instance of type and appended. Encoding writes each list entry
 * through the encoder in list order, and dumping prints each element one level deeper.
 */
package com.c10n.asn1;

import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.parser.Parser;
import com.c10n.asn1.parser.TLVObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public abstract class CollectionOf<Type extends ASN1Object> extends Constructed
{
    private static final long serialVersionUID = 4464300879040538423L;

    /**
     * Element class that every parsed child is created as.
     */
    protected Class<? extends Type> type;
    private List<Type> objects = new ArrayList<>();

    public CollectionOf(final Class<? extends Type> type)
    {
        this.type = type;
    }

    @Override
    public void encodeTo(final Encoder encoder) throws IOException, ASN1Exception
    {
        for ( final ASN1Object object : objects )
        {
            encoder.write(object);
        }
    }

    @Override
    public void constructFrom(final Parser parser) throws ASN1Exception, IOException
    {
        TLVObject object;
        // Reads children until the parser returns null and appends each one, so an empty
        // constructed value leaves the list as it was.
        while ( (object = parser.read()) != null )
        {
            final Type newItem = (Type)object.newASN1Object(type);
            objects.add(newItem);
        }
    }

    public List<Type> getObjects()
    {
        return objects;
    }

    /**
     * Replaces the list as given; encodeTo iterates it, so it must not be null when encoding.
     */
    public void setObjects(List<Type> objects)
    {
        this.objects = objects;
    }

    @Override
    public void dumpConstructedContent(PrintWriter writer, String indention) throws ASN1Exception
    {
        if ( objects != null )
        {
            for ( final Type object : objects )
            {
                object.dump(writer, indention + INDENTION, null, null);
            }
        }
    }
}
