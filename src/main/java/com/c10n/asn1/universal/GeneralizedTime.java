/*
 * Treats GeneralizedTime (tag 24) as US-ASCII text by reusing PrintableString's conversions
 * unchanged.
 */
package com.c10n.asn1.universal;

import com.c10n.asn1.annotation.Tag;

@Tag(24)
public class GeneralizedTime extends PrintableString {
	private static final long serialVersionUID = -3399755868352558601L;

}
