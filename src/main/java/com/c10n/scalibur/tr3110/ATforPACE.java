/*
 * Holds a template with a mechanism OID under tag 0x80, a key reference under 0x83, an optional
 * session-key reference under 0x84 and an optional certificate holder authorization template that
 * carries no @Tag here. getEncoded DER-encodes the fields into a byte array through the inherited
 * encodeTo, flushing the encoder before the buffer is read.
 */
package com.c10n.scalibur.tr3110;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.cvc.AuthorizationTemplate;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.universal.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ATforPACE extends Constructed {
    @Tag(0x80)
    public ObjectIdentifier mechanismReference;

    @Tag(0x83)
    public GenericPrimitive keyReference;

    @Tag(0x84)
    @Optional
    public GenericPrimitive keyReferenceForSessionKeyComputation;

    @Optional
    public AuthorizationTemplate certificateHolderAuthorizationTemplate;

    public byte[] getEncoded() throws IOException, ASN1Exception {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        Encoder encode = new DEREncoder(bOut);
        encodeTo(encode);
        encode.flush();
        return bOut.toByteArray();
    }
}
