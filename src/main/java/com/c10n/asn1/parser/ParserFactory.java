/*
 * Creates parsers and builds ASN.1 objects from parsed elements; the byte-array and single-stream
 * parser forms use definite length, and subclasses supply the actual parser.
 */
package com.c10n.asn1.parser;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericConstructed;
import com.c10n.asn1.GenericPrimitive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ParserFactory {

  public Parser newParser(byte[] src) throws ASN1Exception {
    return newParser(new ByteArrayInputStream(src));
  }

  public Parser newParser(InputStream stream) throws ASN1Exception {
    return newParser(stream, false);
  }

  public abstract Parser newParser(InputStream stream, boolean indefinite) throws ASN1Exception;

  public <Type extends ASN1Object> Type newASN1Object(Class<Type> dstType, TLVObject tlv, boolean checkTag)
      throws ASN1Exception, IOException {
    // checkTag false skips the tag check.
    if (checkTag && !ASN1Object.checkStaticTag(dstType, tlv.getTag().getTagCode())) {
      throw new ASN1Exception("Unexpected tag");
    }
    ASN1Object obj;

    // The generic ASN1Object target gets GenericConstructed or GenericPrimitive by the element's
    // constructed bit, while Constructed always gets GenericConstructed.
    if (dstType == ASN1Object.class) {
      if (tlv.isConstructed()) {
        obj = dstType.cast(new GenericConstructed());
      } else {
        obj = dstType.cast(new GenericPrimitive());
      }
    } else if (dstType == Constructed.class) {
      obj = dstType.cast(new GenericConstructed());
    } else {
      try {
        // Any other type needs an accessible no-argument constructor; any failure is wrapped in an
        // ASN1Exception.
        obj = dstType.newInstance();
      } catch (Exception e) {
        throw new ASN1Exception(e);
      }
    }

    // The object is created empty and then filled from the element by parse.
    obj.parse(tlv);
    return (Type) obj;
  }

  protected ParserFactory newChildFactory() throws ASN1Exception {
    // default impl for stateless parsers.
    return this;
  }

}
