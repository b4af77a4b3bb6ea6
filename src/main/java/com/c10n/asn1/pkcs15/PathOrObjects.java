/*
 * Either a Path or an explicitly tagged generic constructed block of objects, held as one choice.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.Choice;
import com.c10n.asn1.GenericConstructed;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Tag;

public class PathOrObjects extends Choice {

    public Path path;

    @Tag(160)
    @Explicit
    public GenericConstructed objects;

}
