/*
 * CollectionOf with untyped ASN1Object elements; its checkTag accepts any tag whose constructed
 * bit is set.
 */
package com.c10n.asn1;

public class GenericConstructed extends CollectionOf<ASN1Object>
{
    private static final long serialVersionUID = 1678949705076262437L;

    public GenericConstructed()
    {
        super(ASN1Object.class);
    }

    public static boolean checkTag(Class<? extends ASN1Object> type, int tag)
    {
        return new ParsedTag(tag).isConstructed();
    }
}
