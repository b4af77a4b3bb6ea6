/*
 * Reads the protocol object identifier first and uses its dotted string to choose which parameter
 * class parses the rest. Each candidate class offers a static checkOid, and the chain takes the
 * first match. An unmatched identifier falls back to the generic SecurityInfoParam with two ANY
 * fields. Encoding writes the identifier, then lets the chosen parameter object write its own
 * fields.
 */
package com.c10n.asn1.tr3110;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.iso18013.ICAuthPublicKeyInfoParam;
import com.c10n.asn1.parser.Parser;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.asn1.universal.Sequence;

import java.io.IOException;

/**
 * <pre>
 * SecurityInfo ::= SEQUENCE {
 *   protocol OBJECT IDENTIFIER,
 *   requiredData ANY,
 *   optionalData ANY OPTIONAL
 * }
 * </pre>
 */
public class SecurityInfo extends Sequence {

    public ObjectIdentifier protocol;

    public Constructed securityInfoParam;

    @Override
    public void constructFrom(Parser parser) throws ASN1Exception, IOException {
        protocol = parser.read().newASN1Object(ObjectIdentifier.class);
        String oid = protocol.toString();
        // Order matters only when an identifier passes more than one check, since the first match
        // wins. For example, id_RI_ECDH is rejected by RestrictedIdentificationInfoParam's ten
        // leaves, and the following domain-parameter check accepts it.
        if (PACEInfoParam.checkOid(oid)) {
            securityInfoParam = new PACEInfoParam();
        } else if (PACEDomainParameterInfoParam.checkOid(oid)) {
            securityInfoParam = new PACEDomainParameterInfoParam();
        } else if (TerminalAuthenticationInfoParam.checkOid(oid)) {
            securityInfoParam = new TerminalAuthenticationInfoParam();
        } else if (ChipAuthenticationInfoParam.checkOid(oid)) {
            securityInfoParam = new ChipAuthenticationInfoParam();
        } else if (ChipAuthenticationDomainParameterInfoParam.checkOid(oid)) {
            securityInfoParam = new ChipAuthenticationDomainParameterInfoParam();
        } else if (ChipAuthenticationPublicKeyInfoParam.checkOid(oid)) {
            securityInfoParam = new ChipAuthenticationPublicKeyInfoParam();
        } else if (RestrictedIdentificationInfoParam.checkOid(oid)) {
            securityInfoParam = new RestrictedIdentificationInfoParam();
        } else if (RestrictedIdentificationDomainParameterInfoParam.checkOid(oid)) {
            securityInfoParam = new RestrictedIdentificationDomainParameterInfoParam();
        } else if (CardInfoLocatorParam.checkOid(oid)) {
            securityInfoParam = new CardInfoLocatorParam();
        } else if (ICAuthPublicKeyInfoParam.checkOid(oid)) {
            securityInfoParam = new ICAuthPublicKeyInfoParam();
        } else {
            // An unknown identifier is not an error; its fields are kept as raw requiredData and
            // optionalData.
            securityInfoParam = new SecurityInfoParam();
        }

        // The chosen object reads from the same parser, continuing right after the identifier.
        securityInfoParam.constructFrom(parser);
    }

    @Override
    public void encodeTo(Encoder encoder) throws IOException, ASN1Exception {

        // A missing protocol fails before anything is written.
        if (protocol == null) {
            throw new ASN1Exception("protocol is null and not optional");
        }

        encoder.write(protocol);

        // When no parameter object is set, only the identifier is written.
        if (securityInfoParam != null) {
            securityInfoParam.encodeTo(encoder);
        }

    }

}
