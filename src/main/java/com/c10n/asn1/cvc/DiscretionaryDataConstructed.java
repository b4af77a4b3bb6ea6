package com.c10n.asn1.cvc;

import com.c10n.asn1.GenericConstructed;
import com.c10n.asn1.annotation.Tag;

/**
 * Discretionary data in a constructed form
 */
@Tag(0x73)
public class DiscretionaryDataConstructed extends GenericConstructed {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 4106932787365667884L;

}
