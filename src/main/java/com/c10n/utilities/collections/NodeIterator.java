/*
 * Iterator that can also report whether its current node is an element.
 */
package com.c10n.utilities.collections;

import java.util.Iterator;

public interface NodeIterator<Value> extends Iterator<Value>
{
	public boolean isElement();
}
