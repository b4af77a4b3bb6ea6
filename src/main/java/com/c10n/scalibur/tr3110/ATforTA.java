/*
 * Describes a template with a mechanism OID under tag 0x80 and a key reference under 0x83, plus
 * optional auxiliary data of any ASN.1 type under 0x67 and an optional ephemeral public key under
 * 0x91. getEncoded writes the fields with a DER encoder into memory and returns the bytes after
 * flushing.
 */
package com.c10n.scalibur.tr3110;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.universal.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// id-TA
public class ATforTA extends Constructed {
    @Tag(0x80)
    public ObjectIdentifier mechanismReference;

    @Tag(0x83)
    public GenericPrimitive keyReference;

    @Tag(0x67)
    @Optional
    public ASN1Object auxiliaryData;

    @Tag(0x91)
    @Optional
    public GenericPrimitive ephemeralPublicKey;

    public byte[] getEncoded() throws IOException, ASN1Exception {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        Encoder encode = new DEREncoder(bOut);
        encodeTo(encode);
        encode.flush();
        return bOut.toByteArray();
    }

}
