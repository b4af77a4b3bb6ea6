/*
 * Holds one BER element read by a parser: its tag, its length (-1 meaning indefinite form) and the
 * stream its value sits on. Value and child-parser access wrap that shared stream anew on each
 * call, and building an ASN.1 object is handed to the factory the element was created with.
 */
package com.c10n.asn1.parser;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.ParsedTag;

import java.io.IOException;
import java.io.InputStream;

public class BERTLVObject extends TLVObject {

  private InputStream stream;
  private ParsedTag tag;
  private int length;
  private ParserFactory parserFactory;

  public BERTLVObject(ParsedTag tag, int length, InputStream stream, ParserFactory parserFactory) {
    this.tag = tag;
    this.length = length;
    this.stream = stream;
    this.parserFactory = parserFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getLength() {
    // Constructed elements report -1 here even when their length is definite; getMaxLength still
    // gives the raw value.
    if (isConstructed()) {
      return -1;
    }
    return length;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxLength() {
    return length;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream getValueStream() throws ASN1Exception {
    if (length == -1) {
      throw new ASN1Exception("BERObject has indefinite length encoding.");
    }
    // Each call makes a new wrapper over the same underlying stream, so bytes read through one
    // call are gone for the next.
    return new BoundedInputStream(stream, length);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Parser getChildParserImpl() throws ASN1Exception {
    if (isConstructed()) {
      if (length == -1) {
        // In indefinite form the child reads straight from the shared stream, and its close must
        // then meet the EOC.
        return parserFactory.newParser(stream, true);
      }
      return parserFactory.newParser(new BoundedInputStream(stream, length), false);
    }
    throw new ASN1Exception("BERObject is not constructed.");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ParsedTag getTag() {
    return tag;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <Type extends ASN1Object> Type newASN1Object(Class<Type> dstType, boolean checkTag) throws ASN1Exception,
      IOException {
    return parserFactory.newASN1Object(dstType, this, checkTag);
  }

}
