/*
 * Base for ASN.1 SEQUENCE-style values whose components are the ASN1Object fields of the subclass,
 * read and written in field order. parse records the tag, hands a child parser to constructFrom
 * and closes it afterwards; constructFrom asks the parser for each field in turn and builds values
 * through the overridable newComponent hook. @Explicit fields are unwrapped from or wrapped in an
 * ExplicitObject, @Tag fields are written under their field tag, and only @Optional fields may be
 * null when encoding.
 */
package com.c10n.asn1;

import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.parser.Parser;
import com.c10n.asn1.parser.TLVObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.List;

public abstract class Constructed extends ASN1Object
{
    private static final long serialVersionUID = -2254074465389703115L;

    @Override
    public void parse(TLVObject tlv) throws ASN1Exception, IOException
    {
        this.dynamicTag = tlv.getTag();

        final Parser parser = tlv.getChildParser();

        // Must run before close, since constructFrom reads every component from this child parser.
        constructFrom(parser);

        parser.close();
    }

    /**
     * Hook for subclasses to create a component; position counts only components actually present,
     * in field order.
     */
    public ASN1Object newComponent(Class<? extends ASN1Object> type,
                                   TLVObject tlv, int position) throws ASN1Exception, IOException
    {
        return tlv.newASN1Object(type, false);
    }

    public void constructFrom(final Parser parser) throws ASN1Exception, IOException
    {
        final List<Field> fields = getASN1Fields();
        // Advanced only for present fields: with fields a, b and c where b is absent, a gets
        // position 0 and c gets position 1.
        int position = 0;
        for ( Field field : fields )
        {
            final Class<? extends ASN1Object> type = (Class<? extends ASN1Object>) field.getType();
            // The field is passed so the parser can match the next child against this field; a
            // null result means the field stays null here.
            final TLVObject object = parser.read(field);
            try
            {
                if ( object != null )
                {
                    final Explicit explicit = field.getAnnotation(Explicit.class);
                    if ( explicit != null )
                    {
                        final int pos = position++;
                        // The anonymous subclass routes creation of the wrapped value through
                        // newComponent with this field's position, so overrides see explicit
                        // fields the same way as plain ones.
                        final ExplicitObject innerAdapter = new ExplicitObject(type)
                        {
                            private static final long serialVersionUID = -648771116602722710L;

        			        @Override
        			        public ASN1Object newInnerObject(TLVObject tlv)
        			        		throws ASN1Exception, IOException
        			        {
                                return Constructed.this.newComponent(type, tlv, pos);
        			        }
                        };

                        innerAdapter.parse(object);

                        field.set(this, innerAdapter.inner);
                    }
                    else
                    {
                        field.set(this, newComponent(type, object, position++));
                    }
                }
                else
                {
                    field.set(this, null);
                }
            }
            catch ( ASN1Exception exc )
            {
                // Rethrown as is so ASN1Exceptions from nested parsing are not wrapped a second
                // time by the generic handler below.
                throw exc;
            }
            catch ( Exception exc )
            {
                throw new ASN1Exception(exc);
            }
        }
    }

    @Override
    public void encodeTo(final Encoder encoder) throws IOException, ASN1Exception
    {
        final List<Field> fields = getASN1Fields();
        for ( Field field : fields )
        {
            final ASN1Object object;
            try
            {
                object = (ASN1Object) field.get(this);
            }
            catch ( IllegalAccessException e )
            {
                throw new ASN1Exception(e);
            }

            if ( object == null )
            {
                // A null field is skipped only with @Optional; otherwise encoding stops with the
                // field name in the message.
                if ( field.getAnnotation(Optional.class) == null )
                {
                    throw new ASN1Exception(field.getName() + " is null and not optional");
                }
            }
            else
            {
                final Tag tag = field.getAnnotation(Tag.class);
                if ( tag != null )
                {
                    final Explicit explicit = field.getAnnotation(Explicit.class);
                    if ( explicit != null )
                    {
                        final Class<? extends ASN1Object> type = (Class<? extends ASN1Object>) field.getType();
                        final ExplicitObject explicitInner = new ExplicitObject(type);
                        explicitInner.inner = object;
                        // For an explicit field the field tag goes on the outer wrapper and the
                        // value keeps its own tag inside it.
                        encoder.write(tag.value(), explicitInner);
                    }
                    else
                    {
                        // Implicit tagging: the value is written under the field tag instead of
                        // its own.
                        encoder.write(tag.value(), object);
                    }
                }
                else
                {
                    encoder.write(object);
                }
            }
        }
    }

    @Override
    public String toString()
    {
        try
        {
            final StringBuilder result = new StringBuilder();
            boolean first = true;
            result.append("{");
            for ( final Field field : getASN1Fields() )
            {
                if ( first )
                {
                    first = false;
                }
                else
                {
                    result.append(", ");
                }
                result.append(field.get(this));
            }
            result.append("}");
            return result.toString();
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    @Override
    public void dumpContent(PrintWriter writer, String indention) throws ASN1Exception
    {
        writer.println();
        dumpConstructedContent(writer, indention);
    }

    public void dumpConstructedContent(PrintWriter writer, String indention) throws ASN1Exception
    {
        for ( final Field field : getASN1Fields() )
        {
            try
            {
                ASN1Object object = (ASN1Object) field.get(this);
                if ( object != null )
                {
                    final Tag tag = field.getAnnotation(Tag.class);
                    // The field's @Tag is passed so the tag column shows the tag used for
                    // encoding, not the value's own tag.
                    object.dump(writer, indention + INDENTION,
                                field.getName() + " (" + object.getClass().getSimpleName() + ")",
                                tag);
                }
            }
            catch ( IllegalAccessException e )
            {
                writer.println(e);
            }
        }
    }
}
