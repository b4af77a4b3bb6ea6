/*
 * Base type for ASN.1 values that are parsed from TLV objects and encoded through an Encoder, with
 * tags taken from a parsed dynamic tag or a class-level @Tag. Static helpers walk the class
 * hierarchy to find annotations and decide by reflection whether a class can accept a tag, either
 * through a static checkTag(Class, int) method or through @Tag and @InnerTag. getASN1Fields
 * collects the ASN1Object-typed fields that Constructed and Choice parse, encode and dump in
 * declaration order. dump writes an indented tree with a hex tag column, and each subclass
 * supplies the content through dumpContent.
 */
package com.c10n.asn1;

import com.c10n.asn1.annotation.Append;
import com.c10n.asn1.annotation.Ignore;
import com.c10n.asn1.annotation.InnerTag;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.parser.TLVObject;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class ASN1Object implements Serializable
{
    private static final long serialVersionUID = -592820609300940323L;

    protected ParsedTag dynamicTag;

    public ParsedTag getDynamicTag()
    {
        return dynamicTag;
    }

    public void setDynamicTag(final ParsedTag dynamicTag)
    {
        this.dynamicTag = dynamicTag;
    }

    public static boolean checkStaticTag(Class<? extends ASN1Object> type, int tag) throws ASN1Exception
    {
        // ASN1Object itself accepts every tag and Constructed accepts any tag whose constructed
        // bit is set, so neither needs annotations.
        if ( type == ASN1Object.class ) return true;
        if ( type == Constructed.class )
        {
            return new ParsedTag(tag).isConstructed();
        }

        for ( Class<?> tagOwner = type; tagOwner != ASN1Object.class; tagOwner = tagOwner.getSuperclass() )
        {
            final Method method;
            try
            {
                method = tagOwner.getDeclaredMethod("checkTag", Class.class, Integer.TYPE);

                return (Boolean) method.invoke(null, type, tag);
            }
            catch ( NoSuchMethodException e )
            {
                final Tag tagAnnot = tagOwner.getAnnotation(Tag.class);
                if ( tagAnnot != null )
                {
                    if ( tagAnnot.value() == tag )
                    {
                        return true;
                    }
                    else
                    {
                        final InnerTag innerTag = tagOwner.getAnnotation(InnerTag.class);
                        if ( innerTag != null && innerTag.value() != -1 )
                        {
                            ParsedTag parsed = new ParsedTag(tagAnnot.value());
                            parsed.setConstructed(true);
                            return parsed.equals(tag);
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
            }
            catch ( Exception e )
            {
                throw new ASN1Exception(e);
            }
        }

        throw new ASN1Exception("unable to check tag");
    }

    /**
     * Looks for the annotation on type, then on each superclass in turn; ASN1Object is checked
     * last and null is returned if none carries it.
     */
    public static <A extends Annotation> A getRecursiveAnnotation(Class<? extends ASN1Object> type, Class<A> annotation)
    {
        final A result = type.getAnnotation(annotation);
        if ( result != null ) {
            return result;
        } else if ( type == ASN1Object.class ) {
            return null;
        } else {
            return getRecursiveAnnotation((Class<? extends ASN1Object>) type.getSuperclass(), annotation);
        }
    }

    public static Integer getStaticTag(Class<? extends ASN1Object> type)
    {
        Tag tagAnnot = getRecursiveAnnotation(type, Tag.class);
        if ( tagAnnot == null )
        {
            return null;
        }
        else
        {
            return tagAnnot.value();
        }
    }

    public int getTag() throws ASN1Exception
    {
        if ( dynamicTag == null )
        {
            Integer staticTag = getStaticTag(getClass());
            if ( staticTag == null )
            {
                throw new ASN1Exception("Tag is missing");
            }
            else
            {
                return staticTag;
            }
        }
        else
        {
            return dynamicTag.getTagCode();
        }
    }

    /**
     * Default length for classes that don't override it; Any, Choice and GenericPrimitive supply
     * their own.
     */
    public int getLength() throws ASN1Exception
    {
        return -1;
    }

    public abstract void encodeTo(Encoder encoder) throws IOException, ASN1Exception;

    public abstract void parse(TLVObject tlv) throws ASN1Exception, IOException;

    public String dumpToString() throws ASN1Exception
    {
        final StringWriter buffer = new StringWriter();
        // The writer is closed before the buffer is read, so everything printed has been flushed
        // into it.
        try ( PrintWriter writer = new PrintWriter(buffer) )
        {
            dump(writer);
        }

        return buffer.toString();
    }

    public void dump() throws ASN1Exception
    {
        dump(System.err);
    }

    public void dump(PrintWriter writer) throws ASN1Exception
    {
        dump(writer, "", null, null);
    }

    public void dump(PrintStream stream) throws ASN1Exception
    {
        // Auto-flush is on, so each println reaches the stream without an explicit flush.
        dump(new PrintWriter(stream, true));
    }

    /**
     * Writes one line prefix: indentation, the tag as right-aligned hex in four columns, then the
     * name. An explicit tag argument is printed instead of getTag(); e.g. tag 48 prints as "  30".
     * When getTag throws, the column shows "   -" so the line keeps its width.
     */
    public void dump(PrintWriter writer, String indention, String name, Tag tag) throws ASN1Exception
    {
        if ( name == null ) name = getClass().getSimpleName();
        writer.print(indention);
        try
        {
            writer.printf("%4X", tag != null ? tag.value() : getTag());
        }
        catch ( ASN1Exception ignored )
        {
            writer.print("   -");
        }
        writer.print(" " + name + " ");
        dumpContent(writer, indention);
    }

    public abstract void dumpContent(PrintWriter writer, String indention) throws ASN1Exception;

    public static final String INDENTION = "  ";

    protected List<Field> getASN1Fields()
    {
        return getASN1Fields(getClass());
    }

    protected static List<Field> getASN1Fields(Class<?> type)
    {
        final ArrayList<Field> fields = new ArrayList<>();
        getASN1Fields(fields, type);
        return fields;
    }

    private static void getASN1Fields(final ArrayList<Field> fields, Class<?> type)
    {
        // skip classes marked @Ignore; with @Append, the superclass fields come first
        while ( type.getAnnotation(Ignore.class) != null ) type = type.getSuperclass();
        if ( type.getAnnotation(Append.class) != null ) getASN1Fields(fields, type.getSuperclass());

        final Field[] declaredFields = type.getDeclaredFields();
        fields.ensureCapacity(fields.size() + declaredFields.length);
        for ( final Field field : declaredFields )
        {
            if ( ASN1Object.class.isAssignableFrom(field.getType()) )
            {
                fields.add(field);
            }
        }
    }
}
