/*
 * Abstract secret key object that adds optional, explicitly tagged common secret key attributes to
 * KeyObject for subclasses to extend.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.annotation.Append;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;

@Append
public abstract class SecretKeyObject extends KeyObject {

    @Tag(160)
    @Explicit
    @Optional
    public CommonSecretKeyAttributes subClassAttributes;
}
