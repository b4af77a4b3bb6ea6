/*
 * Models a Diffie-Hellman public key as an ASN.1 SEQUENCE of an algorithm identifier (an object
 * identifier plus p, q and g integers) and a bit string that wraps the key integer. The stream
 * constructor reads one BER TLV, checks its tag, then hands it to the inherited Sequence parse.
 */
package com.c10n.scalibur.asn1;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.parser.BERParser;
import com.c10n.asn1.parser.TLVObject;
import com.c10n.asn1.universal.ASN1Integer;
import com.c10n.asn1.universal.ObjectIdentifier;
import com.c10n.asn1.universal.Sequence;

import java.io.IOException;
import java.io.InputStream;

/**
 * DH public key info in SubjectPublicKeyInfo form.
 */
public class DHPublicKeyInfo extends Sequence {
	public AlgorithmIdentifier algorithm;

	public DHPublicKeyBitString subjectPublicKey;
	
	public DHPublicKeyInfo() {
	}

    public DHPublicKeyInfo (InputStream in) throws IOException, ASN1Exception {
        BERParser parser = new BERParser(in);
        TLVObject tlv = parser.read();
        // Input whose outer tag differs from the one declared for this class is rejected before
        // any field is parsed.
        if (!ASN1Object.checkStaticTag(DHPublicKeyInfo.class, tlv.getTag().getTagCode()))
            throw new ASN1Exception("Unexpected tag");

        parse(tlv);
    }

    public static class AlgorithmIdentifier extends Sequence {
        public ObjectIdentifier algorithm;
        
        public Parameters parameters;
        
        public static class Parameters extends Sequence {
        	public ASN1Integer p;
        	public ASN1Integer q;
        	
        	public ASN1Integer g;
        }
    }

	/**
	 * Passing ASN1Integer.class lets the bit string build the key value as an INTEGER when it
	 * parses its content.
	 */
	public static class DHPublicKeyBitString extends SPKBitString<ASN1Integer> {
		public DHPublicKeyBitString() {
			super(ASN1Integer.class);
		}
	}

}
