/*
 * Choice between a reference and a sequence whose parameters field starts as Null.NULL, followed
 * by the supported public-key operations.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.Choice;
import com.c10n.asn1.universal.Null;
import com.c10n.asn1.universal.Sequence;

public class KeyInfo_NULL_PublicKeyOperations extends Choice {
	public Reference reference;
	public ParamsAndOps paramsAndOps;
	
	public static class ParamsAndOps extends Sequence {
		public Null parameters = Null.NULL;
		public PublicKeyOperations supportedOperations;
	}
}
