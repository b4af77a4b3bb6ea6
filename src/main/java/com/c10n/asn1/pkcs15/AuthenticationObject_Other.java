package com.c10n.asn1.pkcs15;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.ParsedTag;
import com.c10n.asn1.annotation.Append;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Tag;

@Append
public class AuthenticationObject_Other extends AuthenticationObject {
	/**
	 * In case of an unknown authentication object type we don't know which tag 
	 * to expect for the typeAttributes. Therefore we must rely on the fact that 
	 * explicitely tagged objects are always constructed.
	 * @param type
	 * @param tag
	 * @return
	 */
	public static boolean checkTag(Class<? extends ASN1Object> type, int tag) {
		// The type argument is ignored. Any constructed tag is accepted, e.g. 0xa1 (bit 0x20 set),
		// but never a primitive one such as 0x04.
		return new ParsedTag(tag).isConstructed();
	}

	/**
	 * This is kept as a generic object because the content type of an unknown authentication
	 * object is not known.
	 */
	@Tag(0xa1)
	@Explicit
	public ASN1Object typeAttributes;
}
