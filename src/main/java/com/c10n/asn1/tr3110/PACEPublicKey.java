/*
 * Parses a public key by reading its object identifier first, then handing the remaining fields to
 * an ECPublicKeyParam.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.annotation.Ignore;
import com.c10n.asn1.cvc.CVPublicKey;
import com.c10n.asn1.cvc.ECPublicKeyParam;
import com.c10n.asn1.parser.Parser;
import com.c10n.asn1.universal.ObjectIdentifier;

import java.io.IOException;

@Ignore
public class PACEPublicKey extends CVPublicKey {

    /**
     * Reads the key's object identifier; only ECDH generic mapping keys are supported.
     */
    @Override
    public void constructFrom(Parser parser) throws ASN1Exception, IOException {
        objectIdentifier = parser.read().newASN1Object(ObjectIdentifier.class);

        // A prefix test, so both id_PACE_ECDH_GM and its cipher leaves, such as
        // 0.4.0.127.0.7.2.2.4.2.2, pass. Any other identifier throws, with objectIdentifier
        // already assigned.
        if (objectIdentifier.toString().startsWith(OIDs.id_PACE_ECDH_GM)) {
            publicKeyParam = new ECPublicKeyParam();
            publicKeyParam.constructFrom(parser);
        } else {
            throw new ASN1Exception("Unknown public key type.");
        }
    }

}
