/*
 * Extends the BER factory so that objects asked for as plain ASN1Object come back as concrete
 * universal types where the tag allows, and as generic objects otherwise; explicit targets are
 * handled as in the base factory.
 */
package com.c10n.asn1.parser;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericConstructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.universal.ASN1Boolean;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.BitString;
import com.c10n.asn1.universal.Enumerated;
import com.c10n.asn1.universal.GeneralizedTime;
import com.c10n.asn1.universal.IA5String;
import com.c10n.asn1.universal.Null;
import com.c10n.asn1.universal.NumericString;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.universal.PrintableString;
import com.c10n.asn1.universal.SequenceOfASN1Object;
import com.c10n.asn1.universal.SetOfASN1Object;
import com.c10n.asn1.universal.UTF8String;
import com.c10n.asn1.universal.VisibleString;

import java.io.IOException;

public class UniversalParserFactory extends BERParserFactory {

  @Override
  public <Type extends ASN1Object> Type newASN1Object(Class<Type> dstType, TLVObject tlv, boolean checkTag)
      throws ASN1Exception, IOException {
    // With checkTag true, a target whose static tag check fails against the element's tag code is
    // rejected before any object is made.
    if (checkTag && !ASN1Object.checkStaticTag(dstType, tlv.getTag().getTagCode())) {
      throw new ASN1Exception("Unexpected tag");
    }
    ASN1Object obj = null;

    if (dstType == ASN1Object.class) {
      // universal class: pick the matching type by tag number
      if (tlv.getTag().getTagClass() == 0) {
        // Only the tag number is switched on, not the constructed bit, so both 0x04 and 0x24 give
        // an OctetString; a tag byte 0x30 has class 0, the constructed bit set and number 16,
        // giving SequenceOfASN1Object.
        switch (tlv.getTag().getTagNumber()) {
        case 1:
          obj = dstType.cast(new ASN1Boolean());
          break;
        case 2:
          obj = dstType.cast(new ASN1Integer());
          break;
        case 3:
          obj = dstType.cast(new BitString());
          break;
        case 4:
          obj = dstType.cast(new OctetString());
          break;
        case 5:
          obj = dstType.cast(new Null());
          break;
        case 6:
          obj = dstType.cast(new ObjectIdentifier());
          break;
        case 10:
          obj = dstType.cast(new Enumerated());
          break;
        case 12:
          obj = dstType.cast(new UTF8String());
          break;
        case 16:
          obj = dstType.cast(new SequenceOfASN1Object());
          break;
        case 17:
          obj = dstType.cast(new SetOfASN1Object());
          break;
        case 18:
          obj = dstType.cast(new NumericString());
          break;
        case 19:
          obj = dstType.cast(new PrintableString());
          break;
        case 26:
          obj = dstType.cast(new VisibleString());
          break;
        case 22:
          obj = dstType.cast(new IA5String());
          break;
        case 24:
          obj = dstType.cast(new GeneralizedTime());
          break;
        }
      }
      // Reached for universal numbers without a case and for every non-universal class, e.g. a
      // context tag 0xA0 (class 2, constructed, number 0) gives GenericConstructed.
      if (null == obj) {
        if (tlv.isConstructed()) {
          obj = dstType.cast(new GenericConstructed());
        } else {
          obj = dstType.cast(new GenericPrimitive());
        }
      }
    } else if (dstType == Constructed.class) {
      obj = dstType.cast(new GenericConstructed());
    } else {
      // Explicit targets other than Constructed are created reflectively and need a no-argument
      // constructor.
      try {
        obj = dstType.newInstance();
      } catch (Exception e) {
        throw new ASN1Exception(e);
      }
    }

    // The chosen object then reads its content from the element.
    obj.parse(tlv);
    return (Type) obj;
  }
}
