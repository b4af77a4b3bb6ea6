package com.c10n.asn1.cvc;

import com.c10n.asn1.GenericConstructed;
import com.c10n.asn1.annotation.Tag;

/**
 * Discretionary data template
 */
@Tag(0x73)
public class DiscretionaryDataTemplate extends GenericConstructed {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -357663364943037892L;

}
