/*
 * Holds a collection of discretionary data templates, fixing the element type through the
 * superclass constructor.
 */
package com.c10n.asn1.cvc;

import com.c10n.asn1.CollectionOf;

/**
 * Extensions
 */
public class Extensions extends CollectionOf<DiscretionaryDataTemplate> {
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 2218514202409884431L;

	/**
	 * Default constructor
	 */
	public Extensions() {
		super(DiscretionaryDataTemplate.class);
	}
}
