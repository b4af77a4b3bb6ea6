package com.c10n.scalibur.card.kobj;

/**
 * Restricts access to <link>Creator</link> objects.
 */
public interface HasCreater {
	/**
	 * Returns a supplier to create key objects
	 * 
	 * @return a <link>Creator</link> instance
	 */
	KeyObjectOperation getCreator();
}
