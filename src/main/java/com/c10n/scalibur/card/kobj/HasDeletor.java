package com.c10n.scalibur.card.kobj;

/**
 * Restricts access to <link>Deletor</link> objects.
 */
public interface HasDeletor {
	/**
	 * Delete a key-object on card....
	 * 
	 * @return a <link>Deletor</link> instance
	 */
	Deletor getDeletor();
}
