/*
 * ASN.1 choice between a bare printable-string URL and a sequence that pairs an IA5 URL with a
 * digest.
 */
package com.c10n.asn1.pkcs15;

import com.c10n.asn1.Choice;
import com.c10n.asn1.annotation.Tag;
import com.c10n.asn1.universal.IA5String;
import com.c10n.asn1.universal.PrintableString;
import com.c10n.asn1.universal.Sequence;

public class ASN1URL extends Choice {
	public PrintableString url;
	
	/**
	 * Context-specific constructed tag [3] sets this alternative apart from the untagged
	 * printable-string one.
	 */
	@Tag(0xa3)
	public UrlWithDigest urlWithDigest;
	
	public static class UrlWithDigest extends Sequence {
		public IA5String url;
		public DigestInfoWithDefault digest;
	}
}
