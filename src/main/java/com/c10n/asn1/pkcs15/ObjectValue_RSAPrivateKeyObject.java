/*
 * Object-value choice whose direct alternative is an RSA private key object under explicit tag
 * [0], beside an untagged reference, a protected reference [1] and enveloped data [2].
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.Choice;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Tag;

public class ObjectValue_RSAPrivateKeyObject extends Choice {
	public ReferencedValue indirect;
	
	@Tag(0xa0)
	@Explicit
	public RSAPrivateKeyObject direct;
	
	@Tag(0xa1)
	@Explicit
	public ReferencedValue indirect_protected;
	
	@Tag(0xa2)
	@Explicit
	public EnvelopedData direct_protected;
}
