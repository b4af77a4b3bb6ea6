/*
 * Choice over the kinds of PKCS15 object list, each an explicitly tagged path-or-objects value
 * under context-specific constructed tags [0] to [8].
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.Choice;
import com.c10n.asn1.annotation.Ellipsis;
import com.c10n.asn1.annotation.Explicit;
import com.c10n.asn1.annotation.Tag;

public class PKCS15Objects extends Choice {
	@Tag(0xa0)
	@Explicit
	public PathOrObjects privateKeys;
	@Tag(0xa1)
	@Explicit
	public PathOrObjects publicKeys;
	@Tag(0xa2)
	@Explicit
	public PathOrObjects trustedPublicKeys;
	@Tag(0xa3)
	@Explicit
	public PathOrObjects secretKeys;
	@Tag(0xa4)
	@Explicit
	public PathOrObjects certificates;
	@Tag(0xa5)
	@Explicit
	public PathOrObjects trustedCertificates;
	@Tag(0xa6)
	@Explicit
	public PathOrObjects usefulCertificates;
	@Tag(0xa7)
	@Explicit
	public PathOrObjects dataObjects;
	@Tag(0xa8)
	@Explicit
	public PathOrObjects authObjects;
	/**
	 * An untyped member marked with the ellipsis annotation follows the nine tagged lists.
	 */
	@Ellipsis
	public ASN1Object other;
}
