/*
 * Constructed holder of a required ICAuthPublicKeyInfo and one optional trailing object, with a
 * static OID test.
 */
package com.c10n.asn1.iso18013;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.Constructed;
import com.c10n.asn1.annotation.Optional;

public class ICAuthPublicKeyInfoParam extends Constructed {

	private static final long serialVersionUID = 1058896649274598086L;
	public ICAuthPublicKeyInfo requiredData;
	@Optional
	public ASN1Object optionalData;

	/**
	 * Calls equals on the constant rather than on the argument, so a null oid yields false instead
	 * of throwing.
	 */
	public static boolean checkOid(String oid) {
		return ICAuthPublicKeyInfo.id_ICAuth.equals(oid);
	}
}
