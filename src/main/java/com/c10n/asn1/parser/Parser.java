package com.c10n.asn1.parser;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.ParsedTag;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Base reader with one-element pushback and depth tracking. An object gets its parser's depth, and
 * its child parser gets one more.
 */
public abstract class Parser {

  /**
   * Limit for the maximum sub parser depth; a negative value disables the check.
   */
  public static int maxDepth = 20;

  /**
   * On demand sub parser are 1 level deeper as the parser that created them.
   */
  private int depth = 0;

  /**
   * One element look ahead instance used by {@link #read(Field)} to give back unneeded objects.
   */
  private TLVObject hold;

  /**
   * Returns the first {@link TLVObject} in the stream. This must not be an EOC tag.
   * 
   * @return The found {@link TLVObject} or null on EOF.
   * @throws IOException
   * @throws ASN1Exception
   */
  public TLVObject read() throws IOException, ASN1Exception {
    TLVObject result;
    // A held object was already read and given its depth, so it is returned as is.
    if (hold != null) {
      result = hold;
      hold = null;
    } else {
      result = readImpl();
      if (null != result) {
        // EOF or EOC gives null and sets nothing.
        result.setDepth(depth);
      }
    }
    return result;
  }

  /**
   * Sub class specific implementation of {@link #read()}.
   * 
   * @return The found {@link TLVObject} or null on EOF.
   * @throws IOException
   * @throws ASN1Exception
   */
  protected abstract TLVObject readImpl() throws IOException, ASN1Exception;

  /**
   * Specialized read operation controlled by a field annotation.
   * 
   * @param field The field used to detect the tag and to check if the object is optional or not.
   * @return The found TLVObject or null if not tag is exists or the existing tag does not fit and the field is
   *         marked @Optional.
   * @throws IOException
   * @throws ASN1Exception
   */
  public TLVObject read(Field field) throws IOException, ASN1Exception {
    TLVObject result = read();

    boolean optional = field.getAnnotation(Optional.class) != null;
    if (result == null) {
      if (optional) {
        return null;
      } else {
        throw new ASN1Exception("Unexpected EOC");
      }
    }

    Tag tagAnno = field.getAnnotation(Tag.class);
    if (null != tagAnno) {
      // The annotated tag matches as is or with the constructed bit flipped, so both encodings of
      // it pass.
      if (result.getTag().equals(tagAnno.value())) {
        return result;
      }

      ParsedTag tempTag = new ParsedTag(tagAnno.value());
      tempTag.setConstructed(!tempTag.isConstructed());
      if (tempTag.equals(result.getTag())) {
        return result;
      }
    } else {
      // Without @Tag the field's own type decides; the field type must be an ASN1Object subclass.
      if (ASN1Object.checkStaticTag((Class<? extends ASN1Object>) field.getType(), result.getTag().getTagCode())) {
        return result;
      }
    }

    // An optional miss keeps the object for the next read, so the following field can claim it.
    if (optional) {
      hold = result;
      return null;
    } else {
      throw new ASN1Exception("Unexpected tag");
    }
  }

  /**
   * The stream used by this parser.
   * 
   * @return The stream used by this parser.
   */
  public abstract InputStream getInputStream();

  /**
   * Close this parse and check if EOC was reached.
   * 
   * @throws IOException
   * @throws ASN1Exception
   */
  public abstract void close() throws IOException, ASN1Exception;

  /**
   * Sets the depth of this parser according to the enclosing {@link TLVObject}.
   * 
   * @param depth The depth of this parser.
   * @throws ASN1Exception Thrown when {@link #maxDepth} hit.
   */
  public void setDepth(int depth) throws ASN1Exception {
    // Example: with maxDepth 20, depth 21 throws; any negative value disables the check.
    if (Parser.maxDepth > -1 && depth > Parser.maxDepth) {
      throw new ASN1Exception("Max depth exceeded");
    }
    this.depth = depth;
  }

  protected abstract TLVObject newTLVObject(ParsedTag tag, int length, InputStream in) throws ASN1Exception;

}
