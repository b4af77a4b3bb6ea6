package com.c10n.asn1.parser;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.ParsedTag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads BER TLV objects one after another from one shared stream. Each returned object reads its
 * value from that same stream, so it must be consumed, or its child parser read to the end and
 * closed, before the next read.
 */
public class BERParser extends Parser {

  /**
   * Stream this parser operates on.
   */
  private InputStream in;

  /**
   * True on indefinite length encoding.
   */
  private boolean indefinite;

  /**
   * True if EOC tag was found.
   */
  private boolean closed = false;

  /**
   * Passed to every object this parser creates, so nested elements use the same factory.
   */
  private ParserFactory parserFactory;

  /**
   * Default constructor.
   * 
   * @param src Bytes to operate on.
   */
  public BERParser(byte[] src) {
    this(new ByteArrayInputStream(src));
  }

  /**
   * Default constructor.
   * 
   * @param in Stream to operate on.
   */
  public BERParser(InputStream in) {
    this(in, false);
  }

  /**
   * Default constructor.
   * 
   * @param in Stream to operate on.
   * @param indefinite True on indefinite length encoding.
   */
  public BERParser(InputStream in, boolean indefinite) {
    this(in, indefinite, new UniversalParserFactory());
  }

  /**
   * Default constructor.
   * 
   * @param in Stream to operate on.
   * @param indefinite True on indefinite length encoding.
   * @param parserFactory Used to create parser on demand.
   */
  public BERParser(InputStream in, boolean indefinite, ParserFactory parserFactory) {
    this.in = in;
    this.indefinite = indefinite;
    this.parserFactory = parserFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected TLVObject newTLVObject(ParsedTag tag, int length, InputStream stream) throws ASN1Exception {
    return new BERTLVObject(tag, length, stream, parserFactory);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected TLVObject readImpl() throws IOException, ASN1Exception {
    // Null here means the stream ended cleanly before any tag byte.
    ParsedTag tag = parseTag(in);
    if (tag == null) {
      return null;
    }
    int length = parseLength(in);

    // EOC is a lone 0x00 identifier byte with length 0, since the tag code holds the raw
    // identifier bytes. Only an indefinite parser may meet it; it ends that parser and read
    // returns null.
    if (tag.getTagCode() == 0 && length == 0) {
      closed = true;
      if (indefinite) {
        return null;
      }
      throw new ASN1Exception("Unexpected EOC");
    }

    // Indefinite length passes on the raw stream, and the child parser stops at its EOC.
    if (length == -1) {
      if (tag.isConstructed()) {
        return newTLVObject(tag, length, in);
      }
      throw new ASN1Exception("Indefinit length form for primitiv encoding");
    }
    // A definite length caps the value so reading it cannot run into the next element.
    return newTLVObject(tag, length, new BoundedInputStream(in, length));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream getInputStream() {
    return in;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() throws IOException, ASN1Exception {
    // Only an indefinite parser checks its end: the next element must be EOC, and unread elements
    // make this throw. A definite parser does nothing here.
    if (indefinite && !closed) {
      TLVObject eoc = read();
      if (null != eoc) {
        throw new ASN1Exception("EOC expected");
      }
      closed = true;
    }
  }

  /**
   * Decode the next tag from the input stream.
   * 
   * @param is input stream.
   * @return The parsed tag or null if EOF is reached.
   * @throws IOException
   * @throws ASN1Exception
   */
  public static ParsedTag parseTag(InputStream is) throws IOException, ASN1Exception {
    int origTagCode;

    int t1 = is.read();

    if (t1 == -1) {
      return null;
    }

    origTagCode = t1;

    // Example: 0x30 gives class 0, constructed, number 16.
    int tagClass = (t1 >> 6) & 0x03;
    boolean constructed = (t1 & 0x20) != 0;
    int tagNumber = 0;

    t1 &= 0x1f;

    // Example: 0x1F 0x81 0x00 gives number 128 and tag code 0x1F8100.
    if (t1 == 0x1f) {
      // extended tag number
      int byteCount = 0;
      while (true) {
        int b = is.read();
        origTagCode <<= 8;
        origTagCode |= b;

        if (b == -1) {
          throw new ASN1Exception("Unexpected EOF in tag");
        }
        // Zero low bits in the first subsequent byte would be a leading zero.
        if (byteCount == 0 && (b & 0x7f) == 0x00) {
          throw new ASN1Exception("Illegal tag encoding. First subsequent tag must not be 0x00 or 0x80");
        }
        tagNumber <<= 7;
        tagNumber |= (b & 0x7f);
        byteCount++;
        // The fourth subsequent byte throws even when it is the last, so numbers stay below 2^21.
        if (byteCount >= 4) {
          throw new ASN1Exception("Tag is too large");
        }

        if ((b & 0x80) == 0) {
          break;
        }
      }
    } else {
      tagNumber = t1;
    }

    return new ParsedTag(tagClass, constructed, tagNumber, origTagCode);
  }

  /**
   * Decode length from the input stream.
   * 
   * @param is Input stream.
   * @return Length of the object or -1 on indefinite length encoding.
   * @throws IOException
   * @throws ASN1Exception
   */
  public static int parseLength(InputStream is) throws IOException, ASN1Exception {
    int l = 0;
    int b = is.read();
    if (b == -1) {
      throw new ASN1Exception("Unexpected EOF in length");
    }
    // 0x00-0x7F is the length itself; 0x80 means indefinite and returns -1.
    if ((b & 0x80) != 0) {
      if (b == 0x80) {
        return -1;
      } else if ((b & 0x7F) <= 4) {
        for (int i = 0; i < (b & 0x7F); i++) {
          int t = is.read();
          if (t == -1) {
            throw new ASN1Exception("Unexpected EOF in length");
          } else {
            l = l << 8 | t;
          }
        }
        if (l < 0) {
          throw new ASN1Exception("Length is too large for data type");
        }
        return l;
      } else {
        throw new ASN1Exception("Length is too large for data type");
      }
    }
    return b;
  }

  /**
   * Utility method which parses a single TLV object. Note that methods provided by {@link TLVObject} are more
   * convenient for most use cases.
   * 
   * @param src Source to be parsed.
   * @return The parsed TLV object.
   * @throws IOException
   * @throws ASN1Exception
   */
  public static TLVObject parse(byte[] src) throws IOException, ASN1Exception {
    // Bytes after the first object are neither read nor checked.
    BERParser parser = new BERParser(src);
    TLVObject obj = parser.read();
    parser.close();
    return obj;
  }

  /**
   * Utility method which parses a single TLV object. Note that methods provided by {@link TLVObject} are more
   * convenient for most use cases.
   * 
   * @param src Source to be parsed.
   * @param parserFactory Used to create parser on demand.
   * @return The parsed TLV object.
   * @throws IOException
   * @throws ASN1Exception
   */
  public static TLVObject parse(byte[] src, ParserFactory parserFactory) throws IOException, ASN1Exception {
    BERParser parser = new BERParser(new ByteArrayInputStream(src), false, parserFactory);
    TLVObject obj = parser.read();
    parser.close();
    return obj;
  }

  /**
   * Utility method which parses a single ASN.1 object. Note that methods provided by {@link TLVObject} are more
   * convenient for most use cases.
   * 
   * @param dstType Destination type.
   * @param src Source to be parsed.
   * @return The parsed ASN.1 object.
   * @throws IOException
   * @throws ASN1Exception
   */
  public static <Type extends ASN1Object> Type parse(Class<Type> dstType, byte[] src) throws IOException,
      ASN1Exception {
    TLVObject tlvObject = parse(src);
    if (tlvObject == null) {
      throw new ASN1Exception("Unexpected EOC");
    }
    return tlvObject.newASN1Object(dstType);
  }

  /**
   * Utility method which parses a single ASN.1 object. Note that methods provided by {@link TLVObject} are more
   * convenient for most use cases.
   * 
   * @param dstType Destination type.
   * @param src Source to be parsed.
   * @param parserFactory Used to create parser on demand.
   * @return The parsed ASN.1 object.
   * @throws IOException
   * @throws ASN1Exception
   */
  public static <Type extends ASN1Object> Type parse(Class<Type> dstType, byte[] src, ParserFactory parserFactory)
      throws IOException, ASN1Exception {
    TLVObject tlvObject = parse(src, parserFactory);
    if (tlvObject == null) {
      throw new ASN1Exception("Unexpected EOC");
    }
    return tlvObject.newASN1Object(dstType);
  }

  /**
   * Utility method which parses a single ASN.1 object. Note that methods provided by {@link TLVObject} are more
   * convenient for most use cases.
   * 
   * @param dstType Destination type.
   * @param in Source to be parsed.
   * @return The parsed ASN.1 object.
   * @throws IOException
   * @throws ASN1Exception
   */
  public static <Type extends ASN1Object> Type parse(Class<Type> dstType, InputStream in) throws IOException,
      ASN1Exception {
    BERParser parser = new BERParser(in);
    TLVObject tlvObject = parser.read();
    if (tlvObject == null) {
      throw new ASN1Exception("Unexpected EOC");
    }
    Type obj = tlvObject.newASN1Object(dstType);
    parser.close();
    return obj;
  }

}
