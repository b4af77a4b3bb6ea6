/*
 * Private key container: a version, an algorithm identifier and the key bytes as an octet string,
 * with an optional attribute set under tag 160.
 */
package com.c10n.asn1.pkcs8;

import com.c10n.asn1.annotation.Optional;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.OctetString;
import com.c10n.asn1.universal.Sequence;
import com.c10n.asn1.universal.SetOfASN1Object;
import com.c10n.asn1.x509.AlgorithmIdentifier;

public class PrivateKeyInfo extends Sequence {

    public ASN1Integer version;

    public AlgorithmIdentifier privateKeyAlgorithm;

    /**
     * The key stays as raw bytes inside the octet string; nothing in this class parses it.
     */
    public OctetString privateKey;

    @Optional
    @Tag(160)
    public SetOfASN1Object attributes;
}
