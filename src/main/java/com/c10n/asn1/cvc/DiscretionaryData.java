package com.c10n.asn1.cvc;

import com.c10n.asn1.Choice;

/**
 * Discretionary data
 */
public class DiscretionaryData extends Choice {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 4625844838590777299L;

	/**
	 * Discretionary data in a primitive form
	 */
	public DiscretionaryDataPrimitive primitive;

	/**
	 * Discretionary data in a constructed form
	 */
	public DiscretionaryDataConstructed constructed;

}
