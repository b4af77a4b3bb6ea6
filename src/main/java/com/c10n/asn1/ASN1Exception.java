/*
 * Checked exception thrown across these ASN.1 classes for missing tags, unset or ambiguous choice
 * options, unknown tags and wrapped reflection failures.
 */
package com.c10n.asn1;

public class ASN1Exception extends Exception
{
    private static final long serialVersionUID = -6422958737276302796L;

    public ASN1Exception()
    {
    }

    public ASN1Exception(final String s)
    {
        super(s);
    }

    public ASN1Exception(final Throwable cause)
    {
        super(cause);
    }

    public ASN1Exception(final String message, final Throwable cause)
    {
        super(message, cause);
    }

}
