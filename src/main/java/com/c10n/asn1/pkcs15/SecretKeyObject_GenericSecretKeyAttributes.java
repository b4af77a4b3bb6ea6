/*
 * Concrete secret key object that carries required generic secret key type attributes under
 * explicit tag 161.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.annotation.Append;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Tag;

@Append
public class SecretKeyObject_GenericSecretKeyAttributes extends SecretKeyObject {

    @Tag(161)
    @Explicit
    public GenericSecretKeyAttributes typeAttributes;
}
