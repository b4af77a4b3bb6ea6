/*
 * Base for ASN.1 CHOICE types whose options are the ASN1Object fields of the subclass, with at
 * most one set at a time. checkTag and parse match an incoming tag against each option's field
 * @Tag, its inner-tag constructed form or the option type's own tag check, and an @Ellipsis field
 * catches tags no other option takes. getTag, getLength and encodeTo report on the first non-null
 * option in field order, and @Explicit options are wrapped in an ExplicitObject for parsing and
 * encoding.
 */
package com.c10n.asn1;

import com.c10n.asn1.annotation.Ellipsis;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.InnerTag;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.parser.TLVObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.List;

public abstract class Choice extends ASN1Object
{
    private static final long serialVersionUID = 8881663112843577078L;

    /**
     * Lets a containing structure ask whether this choice type can take a tag without creating an
     * instance; an untagged option defers to checkStaticTag of its type, so nested choices are
     * checked recursively.
     */
    public static boolean checkTag(Class<? extends ASN1Object> type, int tag) throws ASN1Exception
    {
        // check each field
        for ( final Field field : getASN1Fields(type) )
        {
            // An ellipsis option accepts any tag, so a choice with one always reports true once
            // that field is reached.
            if ( field.getAnnotation(Ellipsis.class) != null ) return true;

            final Tag tagAnnot = field.getAnnotation(Tag.class);
            if ( tagAnnot != null )
            {
                if ( tagAnnot.value() == tag )
                {
                    return true;
                }
                else
                {
                    // With @InnerTag on the option type, the constructed form of the field tag is
                    // accepted as well as the tag itself.
                    final InnerTag innerTag = field.getType().getAnnotation(InnerTag.class);
                    if ( innerTag != null && innerTag.value() != -1 )
                    {
                        ParsedTag parsed = new ParsedTag(tagAnnot.value());
                        parsed.setConstructed(true);
                        if ( parsed.equals(tag) ) return true;
                    }

                }
            }
            else
            {
                if ( checkStaticTag((Class<? extends ASN1Object>) field.getType(), tag) ) return true;
            }
        }

        return false;
    }

    @Override
    public int getTag() throws ASN1Exception
    {
        // Without a parsed tag, the first non-null option decides: its field @Tag if present, else
        // the option value's own tag; all options null throws.
        if ( dynamicTag == null )
        {
            for ( final Field field : getASN1Fields() )
            {
                final ASN1Object value;
                try
                {
                    value = (ASN1Object) field.get(this);
                }
                catch ( IllegalAccessException e )
                {
                    throw new ASN1Exception(e);
                }
                if ( value != null )
                {
                    final Tag tagAnnot = field.getAnnotation(Tag.class);
                    if ( tagAnnot == null )
                    {
                        return value.getTag();
                    }
                    else
                    {
                        return tagAnnot.value();
                    }
                }
            }
            throw new ASN1Exception("No choice option set");
        }
        else
        {
            return dynamicTag.getTagCode();
        }
    }

    @Override
    public int getLength() throws ASN1Exception
    {
        for ( final Field field : getASN1Fields() )
        {
            final ASN1Object value;
            try
            {
                value = (ASN1Object) field.get(this);
            }
            catch ( IllegalAccessException e )
            {
                throw new ASN1Exception(e);
            }
            if ( value != null )
            {
                // An explicit option is wrapped in an extra outer element, so the option's own
                // length doesn't give the encoded length and -1 is returned instead.
                if ( field.getAnnotation(Explicit.class) == null )
                {
                    return value.getLength();
                }
                else
                {
                    return -1;
                }
            }
        }
        throw new ASN1Exception("No choice option set");
    }

    @Override
    public void parse(final TLVObject tlv) throws ASN1Exception, IOException
    {
        // Stored before matching so getTag afterwards returns the tag actually read, regardless of
        // which option took it.
        dynamicTag = tlv.getTag();

        boolean parsed = false;
        Field ellipsis = null;
        final List<Field> fields = getASN1Fields();
        for ( Field field : fields )
        {
            final Class<? extends ASN1Object> fieldType = (Class<? extends ASN1Object>) field.getType();

            final Ellipsis ellipsisAnnot = field.getAnnotation(Ellipsis.class);
            if ( ellipsisAnnot != null )
            {
                // The ellipsis field is skipped during matching; it is cleared below when another
                // option matches.
                ellipsis = field;
                continue;
            }

            final Tag tagAnnot = field.getAnnotation(Tag.class);
            final InnerTag innerTag = getRecursiveAnnotation(fieldType, InnerTag.class);
            boolean isField = false;
            if ( tagAnnot != null )
            {
                // A tagged field matches through ParsedTag.check, which receives the field tag and
                // any @InnerTag of the option type.
                isField = tlv.getTag().check(tagAnnot, innerTag);
            }
            else
            {
                isField = checkStaticTag(fieldType, tlv.getTag().getTagCode());
            }

            try
            {
                if ( isField )
                {
                    // Two fields matching the same tag make the definition ambiguous; this is
                    // reported when the second match is met, after the first option has already
                    // been set.
                    if ( parsed )
                    {
                        throw new ASN1Exception(
                            "Tag " + tlv.getTag().getTagCode() + " is ambiguous");
                    }
                    parsed = true;

                    final Explicit explicit = field.getAnnotation(Explicit.class);
                    if ( explicit != null )
                    {
                        final ExplicitObject object = new ExplicitObject(fieldType);
                        object.parse(tlv);

                        field.set(this, object.inner);
                    }
                    else
                    {
                        // Non-explicit options are built from the same TLV, so the option object
                        // sees the choice's element directly.
                        field.set(this, tlv.newASN1Object(fieldType, false));
                    }
                }
                else
                {
                    // Every non-matching option is cleared, so reusing an instance leaves only the
                    // newly parsed option set.
                    field.set(this, null);
                }
            }
            catch ( ASN1Exception exc )
            {
                throw exc;
            }
            catch ( Exception exc )
            {
                throw new ASN1Exception(exc);
            }
        }
        // No option matched: the ellipsis field, if declared, takes the element as its own type,
        // otherwise the tag is rejected.
        if ( !parsed )
        {
            if ( ellipsis != null )
            {
                final Class<? extends ASN1Object> ellipsisType = (Class<? extends ASN1Object>) ellipsis.getType();
                final ASN1Object object;

                object = tlv.newASN1Object(ellipsisType, false);
                try
                {
                    ellipsis.set(this, object);
                }
                catch ( Exception exc )
                {
                    throw new ASN1Exception(exc);
                }
            }
            else
            {
                throw new ASN1Exception("Tag " + dynamicTag.getTagCode() + " not found");
            }
        }
        else if ( ellipsis != null )
        {
            try
            {
                // Another option matched, so the ellipsis field is cleared too, keeping the
                // one-option rule for encodeTo.
                ellipsis.set(this, null);
            }
            catch ( IllegalAccessException exc )
            {
                throw new ASN1Exception(exc);
            }
        }
    }

    @Override
    public void encodeTo(final Encoder encoder) throws IOException, ASN1Exception
    {
        // Tracks whether an option was already written so a second non-null option is rejected
        // instead of producing two elements.
        boolean encoded = false;

        final List<Field> fields = getASN1Fields();
        for ( final Field field : fields )
        {
            final ASN1Object choice;
            try
            {
                choice = (ASN1Object) field.get(this);
            }
            catch ( IllegalAccessException e )
            {
                throw new ASN1Exception(e);
            }
            if ( choice != null )
            {
                if ( !encoded )
                {
                    encoded = true;
                    // An explicit option is wrapped so the ExplicitObject writes the option as a
                    // complete element inside the outer one.
                    if ( field.getAnnotation(Explicit.class) != null )
                    {
                        Class<? extends ASN1Object> type = (Class<? extends ASN1Object>) field.getType();
                        final ExplicitObject object = new ExplicitObject(type);
                        object.inner = choice;
                        object.encodeTo(encoder);
                    }
                    else
                    {
                        choice.encodeTo(encoder);
                    }
                }
                else
                {
                    throw new ASN1Exception("Only one choice option is allowed");
                }
            }
        }
        if ( !encoded )
        {
            throw new ASN1Exception("No choice option set");
        }
    }

    @Override
    public String toString()
    {
        // Lists every option field, null ones included, separated by commas; any reflection
        // failure makes the result null.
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

    public void dumpContent(PrintWriter writer, String indention) throws ASN1Exception
    {
        writer.println();
        dumpConstructedContent(writer, indention);
    }

    /**
     * An explicit option gets a full dump line with its own tag; other options print the field
     * name after five spaces, the width of the four-column hex tag plus its separator, so names
     * line up with tagged lines.
     */
    public void dumpConstructedContent(PrintWriter writer, String indention) throws ASN1Exception
    {
        for ( final Field field : getASN1Fields() )
        {
            try
            {
                ASN1Object object = (ASN1Object) field.get(this);
                if ( object != null )
                {
                    if ( field.getAnnotation(Explicit.class) != null )
                    {
                        object.dump(writer, indention + INDENTION, field.getName(), null);
                    }
                    else
                    {
                        writer.print(indention + INDENTION + "     " + field.getName());
                        object.dumpContent(writer, indention + INDENTION);
                    }
                }
            }
            catch ( IllegalAccessException e )
            {
                writer.println(e);
            }
        }
    }
}
