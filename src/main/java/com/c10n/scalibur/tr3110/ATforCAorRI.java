/*
 * Describes the template sent in an MSE Set AT, with a mechanism OID under tag 0x80 and an
 * optional private key reference under 0x84; getEncoded turns it into DER bytes, which is how
 * ChipAuthentication.doCA uses it before sending.
 */
package com.c10n.scalibur.tr3110;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.GenericPrimitive;
import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.encoder.DEREncoder;
import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.universal.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// id-CA and id-CA-RI
public class ATforCAorRI extends Constructed {
    @Tag(0x80)
    public ObjectIdentifier mechanismReference;

    @Tag(0x84)
    @Optional
    public GenericPrimitive privateKeyReference;

    public byte[] getEncoded() throws IOException, ASN1Exception {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        Encoder encode = new DEREncoder(bOut);
        encodeTo(encode);
        encode.flush();
        return bOut.toByteArray();
    }
}
