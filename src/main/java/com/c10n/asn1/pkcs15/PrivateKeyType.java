/*
 * Choice of private key objects whose mapping lists one concrete type, the RSA one, with
 * PrivateKeyObject as base type.
 */
package com.c10n.asn1.pkcs15;

public class PrivateKeyType extends BaseTypeChoice<PrivateKeyObject> {
    public static Entry[] mapping = {
            new Entry(PrivateKeyObject_PrivateRSAKeyAttributes.class)
    };

    @Override
    public Class<PrivateKeyObject> getBaseType() {
        return PrivateKeyObject.class;
    }
}
