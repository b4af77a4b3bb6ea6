/*
 * Joins the value bytes of the elements a parser yields into one stream, descending into
 * constructed elements, so a segmented value reads as one run of bytes.
 */
package com.c10n.asn1.parser;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ParsedTag;

import java.io.IOException;
import java.io.InputStream;

public class ConcatenatingInputStrem extends InputStream {

  private Parser parser;
  private ParsedTag seg;
  /**
   * Starts out empty so that the first read pulls in the first element.
   */
  private InputStream current = new InputStream() {
    @Override
    public int read() throws IOException {
      return -1;
    }
  };

  public ConcatenatingInputStrem(Parser parser, ParsedTag seg) {
    this.parser = parser;
    this.seg = seg;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int read() throws IOException {
    int res;
    try {
      while ((res = current.read()) == -1) {
        TLVObject obj = parser.read();
        if (null == obj) {
          // Closing here makes an indefinite-length parser check for its EOC.
          parser.close();
          return -1;
        }
        if (seg != null && !seg.equalsClAndNo(obj.getTag())) {
          throw new ASN1Exception("Unexpected Tag");
        }
        current = obj.getConcatenatedValueStreams(seg);

      }
      return res;
    } catch (ASN1Exception e) {
      throw new IOException(e);
    }
  }

}
