package com.c10n.asn1.parser;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.ParsedTag;

import java.io.IOException;
import java.io.InputStream;

/**
 * One tag-length-value element; its depth is set by the parser that read it.
 */
public abstract class TLVObject {

  private int depth = 0;

  public abstract ParsedTag getTag();

  public abstract int getLength();

  public abstract int getMaxLength();

  public abstract InputStream getValueStream() throws ASN1Exception;

  protected abstract Parser getChildParserImpl() throws ASN1Exception;

  /**
   * Checks if this TLV Object is constructed or not.
   * 
   * @return True if the value part contains other TLV Objects.
   */
  public boolean isConstructed() {
    return getTag().isConstructed();
  }

  /**
   * Returns a parser to iterate over TLV Objects contained inside the value part of this object.
   * 
   * @return The parser if the value is constructed.
   * @throws ASN1Exception if this TLVObject isn't constructed.
   */
  public Parser getChildParser() throws ASN1Exception {
    // The child parser sits one level deeper, so setDepth throws past Parser.maxDepth.
    if (isConstructed()) {
      Parser subParser = getChildParserImpl();
      subParser.setDepth(depth + 1);
      return subParser;
    }
    throw new ASN1Exception("BERObject is not constructed.");
  }

  public InputStream getConcatenatedValueStreams(ParsedTag segments) throws ASN1Exception {
    // Constructed values are joined from their segments, each checked against segments when that
    // is not null; a primitive value is returned as is.
    if (isConstructed()) {
      return new ConcatenatingInputStrem(getChildParser(), segments);
    }
    return getValueStream();
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  public int getDepth() {
    return depth;
  }

  public <Type extends ASN1Object> Type newASN1Object(Class<Type> dstType) throws ASN1Exception, IOException {
    return newASN1Object(dstType, true);
  }

  public abstract <Type extends ASN1Object> Type newASN1Object(Class<Type> dstType, boolean checkTag)
      throws ASN1Exception, IOException;

}
