package com.c10n.scalibur.card.kobj;

/**
 * Restricts access to <link>Generator</link> objects.
 */
public interface HasGenerator extends KeyObjectMarker {
	/**
	 * Returns a supplier to generate key's
	 * 
	 * @return a <link>Generator</link> instance
	 */
	Generator getGenerator();
}
