/*
 * Doubly linked deque built on the node chain from NodeDequeImpl, whose getBegin and getEnd nodes
 * bound the elements: the first element is getBegin().getNext(), and the deque is empty when that
 * node is getEnd(). Each Deque operation reduces to insertBefore or remove on a node beside one of
 * the bounds, or to a walk with one of the two cursor classes. Size, contains and array copies are
 * worked out by walking the chain on every call.
 */
package com.c10n.utilities.collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;

public class NodeDeque<Value> extends NodeDequeImpl<Value> implements Deque<Value>
{
	public NodeDeque()
	{
		super();
	}

	/**
	 * Appends the elements of c through add in c's iteration order; an empty c leaves the deque
	 * empty.
	 */
	public NodeDeque(Collection<? extends Value> c)
	{
		super();
		addAll(c);
	}

	/**
	 * Forward cursor that starts on the begin bound and stands on the element last returned;
	 * hasNext looks one node ahead and stops at a terminal node.
	 */
	private static class NodeIteratorImpl<Value> implements NodeIterator<Value>
	{
		Node<Value> node;

		private NodeIteratorImpl(Node<Value> node)
		{
			this.node = node;
		}

		public boolean hasNext()
		{
			return !node.getNext().isTerminalNode();
		}

		public Value next()
		{
			node = node.getNext();
			return node.getValue();
		}

		public void remove()
		{
			// Stepping the cursor back to the previous node before unlinking means the following
			// next() yields the node that came after the removed one; it assumes next() has
			// already put the cursor on an element.
			Node<Value> n = node;
			node = node.getPrev();
			n.remove();
		}

		public boolean isElement()
		{
			return node.isElement();
		}
	}

	/**
	 * Mirror of the forward cursor: it starts on the end bound and moves through getPrev, and its
	 * remove steps forward so the following next() gives the element before the removed one.
	 */
	private static class DescendingNodeIteratorImpl<Value> implements NodeIterator<Value>
	{
		Node<Value> node;

		private DescendingNodeIteratorImpl(Node<Value> node)
		{
			this.node = node;
		}

		public boolean hasNext()
		{
			return !node.getPrev().isTerminalNode();
		}

		public Value next()
		{
			node = node.getPrev();
			return node.getValue();
		}

		public void remove()
		{
			Node<Value> n = node;
			node = node.getNext();
			n.remove();
		}

		public boolean isElement()
		{
			return node.isElement();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	// Collection Stuff
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	// Modification Operations

	public boolean add(Value v)
	{
		addLast(v);
		return true;
	}

	public void addFirst(Value v)
	{
		// On an empty deque the begin bound's successor is the end bound, so the element still
		// lands between the bounds.
		getBegin().getNext().insertBefore(v);
	}

	public void addLast(Value v)
	{
		// Inserting before the end bound appends at the tail.
		getEnd().insertBefore(v);
	}

	public boolean offer(Value v)
	{
		return offerLast(v);
	}

	public boolean offerFirst(Value e)
	{
		// Never refuses, so this always reports true.
		addFirst(e);
		return true;
	}

	public boolean offerLast(Value e)
	{
		addLast(e);
		return true;
	}

	public void push(Value v)
	{
		addFirst(v);
	}

	public boolean contains(Object o)
	{
		for (Iterator<Value> i = iterator(); i.hasNext();) {
			Value v = i.next();
			// Nulls match only each other; otherwise the stored element's equals decides.
			if (v == null && o == null) {
				return true;
			} else if (v != null && v.equals(o)) {
				return true;
			}
		}
		return false;
	}

	public Iterator<Value> descendingIterator()
	{
		// Starting on the end bound makes the first next() return the last element.
		return new DescendingNodeIteratorImpl<Value>(getEnd());
	}

	public Iterator<Value> iterator()
	{
		return new NodeIteratorImpl<Value>(getBegin());
	}

	public Value element()
	{
		return getFirst();
	}

	public Value getFirst()
	{
		// No emptiness check here, unlike peekFirst, which callers use when the deque may be
		// empty.
		return getBegin().getNext().getValue();
	}

	public Value getLast()
	{
		return getEnd().getPrev().getValue();
	}

	public Value peek()
	{
		return peekFirst();
	}

	public Value peekFirst()
	{
		// This guard is what makes peek and poll return null on an empty deque.
		if (isEmpty()) {
			return null;
		} else {
			return getFirst();
		}
	}

	public Value peekLast()
	{
		if (isEmpty()) {
			return null;
		} else {
			return getLast();
		}
	}

	public Value poll()
	{
		return pollFirst();
	}

	public Value pollFirst()
	{
		if (isEmpty()) {
			return null;
		} else {
			return removeFirst();
		}
	}

	public Value pollLast()
	{
		if (isEmpty()) {
			return null;
		} else {
			return removeLast();
		}
	}

	public Value pop()
	{
		return removeFirst();
	}

	// Element Removal Operations
	public Value remove()
	{
		return removeFirst();
	}

	public boolean remove(Object o)
	{
		return removeFirstOccurrence(o);
	}

	public Value removeFirst()
	{
		Node<Value> node = getBegin().getNext();
		// The value is read from the node after it is unlinked, using the reference still held in
		// node.
		node.remove();
		return node.getValue();
	}

	public boolean removeFirstOccurrence(Object o)
	{
		// Removing through the iterator keeps its cursor valid, and the walk stops at the first
		// match from the head.
		Iterator<Value> iterator = iterator();
		while (iterator.hasNext()) {
			Value v = iterator.next();
			if(v==null)
			{
				if(o == null)
				{
					iterator.remove();
					return true;
				}
			}
			else if (v.equals(o)) {
				iterator.remove();
				return true;
			}
		}

		return false;
	}

	public Value removeLast()
	{
		Node<Value> node = getEnd().getPrev();
		node.remove();
		return node.getValue();
	}

	public boolean removeLastOccurrence(Object o)
	{
		// Same test as removeFirstOccurrence, but walking from the tail so the last match is the
		// one unlinked.
		Iterator<Value> iterator = descendingIterator();
		while (iterator.hasNext()) {
			Value v = iterator.next();
			
			if(v==null)
			{
				if(o == null)
				{
					iterator.remove();
					return true;
				}
			}
			else if (v.equals(o)) {
				iterator.remove();
				return true;
			}
		}

		return false;
	}


	public int size()
	{
		// One count per next(); three elements give 3.
		int size=0;
		Iterator<Value> iterator = iterator();
		while (iterator.hasNext()) {
			size++;
			iterator.next();
		}
		return size;
	}

	@Override
	public boolean addAll(Collection<? extends Value> c) {
		// Returns false only for an empty c; otherwise every element is appended at the tail and
		// the result is true.
		if(c.isEmpty())
		{
			return false;
		}
		else
		{
			for(Value v : c)
			{
				add(v);
			}
			return true;
		}
	}

	@Override
	public void clear() {
		// Removes from the head until the begin bound's successor is the end bound.
		while(!isEmpty())
		{
			remove();
		}
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		for(Object v : c)
		{
			if(!contains(v))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getBegin().getNext() == getEnd();
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean changed = false;
		
		// Every element of this deque is tested, so all duplicates found in c are removed, not
		// just the first.
		for (Iterator<Value> it = iterator(); it.hasNext();)
		{
			Value v = it.next();
			if (c.contains(v))
			{
				it.remove();
				changed = true;
			}
		}
			
		return changed;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		boolean changed = false;
		
		for (Iterator<Value> it = iterator(); it.hasNext();)
		{
			Value v = it.next();
			if (!c.contains(v))
			{
				it.remove();
				changed = true;
			}
		}
			
		return changed;
	}

	@Override
	public Object[] toArray() {

		// size() walks the chain once and this loop walks it again; the loop is bounded by the
		// length from that first count.
		Object[] a = new Object[size()];
		Iterator<Value> i= iterator();
		for(int j=0; j<a.length; j++)
		{
			a[j]=i.next();
			
		}
		return a;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] toArray(T[] a) {

	    // Copies while counting; with 3 elements and a of length 5 it fills a[0..2] and nulls a[3]
	    // and a[4], while with a of length 2 it ends at i = 3, allocates a new array of length 3
	    // with a's component type and refills it from the start.
	    int i = 0;
	    for (Value v : this) {
	        if (i < a.length)
	        {
	            a[i] = (T)v;
	        }
	        i++;
	    }
	    if (i < a.length) {
	        // null-terminate
	        for (; i < a.length; i++) {
	            a[i] = null;
	        }
	    } else if (i > a.length) {
	        // need to extend the array, reflection gives us the type info.
	        a = (T[]) Array.newInstance(a.getClass().getComponentType(), i);
	        // have to fill the array all over again, from start.
	        i = 0;
	        for (Iterator<Value> it = iterator(); it.hasNext(); i++) {
	            a[i] = (T)it.next();
	        }
	        // a is fully initialized.
	    }
	    return a;
	}
}
