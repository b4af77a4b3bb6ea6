/*
 * FIFO queue of tag/value entries in which a tag can appear only once. Entries sit in a NodeDeque
 * chain in insertion order, and a HashMap from tag to chain node lets contains, remove and
 * removeTag reach an entry without walking. Offer records the node that insertBefore returns, and
 * the unlinking paths (poll, remove, removeTag and the iterator's remove) also drop the tag from
 * map, so map and chain stay in step. Size and array copies walk the chain.
 */
package com.c10n.utilities.collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

public class TagQueue<Value> implements Queue<TagQueue.Entry<Value>>
{

	/**
	 * A tag's presence here is the duplicate test used by offer.
	 */
	Map<String, NodeDequeImpl.Node<Entry<Value>>> map = new HashMap<String, NodeDequeImpl.Node<Entry<Value>>>();
	NodeDequeImpl<Entry<Value>> queue = new NodeDeque<Entry<Value>>();

	public TagQueue()
	{
	}

	public TagQueue(Collection<? extends Entry<Value>> c)
	{
		addAll(c);
	}

	@Override
	public boolean add(Entry<Value> e)
	{
		// Differs from offer only by throwing IllegalStateException when the tag is already
		// present.
		if (offer(e))
			return true;
		else
			throw new IllegalStateException("tag already existis");
	}

	@Override
	public Entry<Value> element()
	{
		return queue.getBegin().getNext().getValue();
	}

	@Override
	public boolean offer(Entry<Value> e)
	{
		// Duplicates are detected by tag alone: offering ("a", 1) and then ("a", 2) returns false
		// the second time and leaves the first entry in place.
		if(map.containsKey(e.getTag()))
		{
			return false;
		}
		NodeDequeImpl.Node<Entry<Value>> node = queue.getEnd().insertBefore(e);
		// Keeping the node lets remove and removeTag unlink it directly.
		map.put(e.getTag(), node);
		return true;
	}

	@Override
	public Entry<Value> peek()
	{
		
		NodeDequeImpl.Node<Entry<Value>> node = queue.getBegin().getNext();
		// A terminal successor of the begin bound means the queue is empty.
		if(node.isTerminalNode())
		{
			return null;
		}
		else
		{
			return node.getValue();		
		}
	}

	@Override
	public Entry<Value> poll()
	{
		NodeDequeImpl.Node<Entry<Value>> node = queue.getBegin().getNext();
		if(node.isTerminalNode())
		{
			return null;
		}
		else
		{
			node.remove();
			// The tag is dropped as well so a later offer with the same tag is accepted.
			map.remove(node.getValue().getTag());
			return node.getValue();		
		}
	}

	@Override
	public Entry<Value> remove()
	{
		// No emptiness check, unlike poll.
		NodeDequeImpl.Node<Entry<Value>> node = queue.getBegin().getNext();
		node.remove();
		map.remove(node.getValue().getTag());
		return node.getValue();
	}

	@Override
	public boolean addAll(Collection<? extends Entry<Value>> c)
	{
		if(c.isEmpty())
		{
			return false;
		}
		else
		{
			for(Entry<Value> v : c)
			{
				// Goes through add, so a duplicate tag in c throws partway, after the earlier
				// entries have already been added.
				add(v);
			}
			return true;
		}
	}

	@Override
	public void clear()
	{
		while(!isEmpty())
		{
			remove();
		}
	}

	@Override
	public boolean contains(Object o)
	{
		if (o instanceof Entry)
		{
			Entry<?> e = (Entry<?>)o;
			// The tag finds the stored entry, then equals decides; Entry keeps Object's equals, so
			// only the same Entry object matches, and a new Entry with the same tag and value
			// gives false.
			if (map.containsKey(e.getTag()))
				return map.get(e.getTag()).getValue().equals(o);
		}
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> c)
	{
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
	public boolean isEmpty()
	{
		return queue.getBegin().getNext() == queue.getEnd();
	}

	@Override
	public TagQueueIterator iterator()
	{
		return new TagQueueIterator(queue.getBegin());
	}

	@Override
	public boolean remove(Object o)
	{
		if (o instanceof Entry)
		{
			Entry<?> e = (Entry<?>)o;
			if (map.containsKey(e.getTag()))
			{
				NodeDequeImpl.Node<Entry<Value>> node = map.get(e.getTag());
				// The same identity test as contains, so a different Entry with the same tag
				// leaves the queue unchanged.
				if (node.getValue().equals(o))
				{
					node.remove();
					map.remove(e.getTag());
					return true;
				}
			}
			
		}
		return false;
	}

	@Override
	public boolean removeAll(Collection<?> c)
	{
		boolean changed = false;
		
		// The iterator's remove also clears the tag from map.
		for (Iterator<Entry<Value>> it = iterator(); it.hasNext();)
		{
			Entry<Value> v = it.next();
			if (c.contains(v))
			{
				it.remove();
				changed = true;
			}
		}
			
		return changed;
	}

	@Override
	public boolean retainAll(Collection<?> c)
	{
		boolean changed = false;
		
		for (Iterator<Entry<Value>> it = iterator(); it.hasNext();)
		{
			Entry<Value> v = it.next();
			if (!c.contains(v))
			{
				it.remove();
				changed = true;
			}
		}
			
		return changed;
	}

	@Override
	public int size()
	{
		int size=0;
		Iterator<Entry<Value>> iterator = iterator();
		while (iterator.hasNext()) {
			size++;
			iterator.next();
		}
		return size;
	}

	@Override
	public Object[] toArray()
	{
		@SuppressWarnings("unchecked")
		Entry<Value>[] a = new Entry[size()];
		Iterator<Entry<Value>> i= iterator();
		for(int j=0; j<a.length; j++)
		{
			a[j]=i.next();
			
		}
		return a;
	}

	@SuppressWarnings({ "unchecked", "hiding" })
	@Override
	public <T> T[] toArray(T[] a)
	{

	    int i = 0;
	    for (Entry<Value> v : this) {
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
	        for (Iterator<Entry<Value>> it = iterator(); it.hasNext(); i++) {
	            a[i] = (T)it.next();
	        }
	        // a is fully initialized.
	    }
	    return a;
	}

	public boolean add(String tag, Value value) {
		// Wraps the pair in a new Entry; a tag already present makes this throw.
		if(offer(new Entry<Value>(tag, value)))
		{
			return true;
		}
		else
		{
			throw new IllegalStateException("tag already existis");
		}
	}

	/**
	 * Removes by tag alone, with no equality check on the stored entry.
	 */
	public boolean removeTag(String tag) {
		if(map.containsKey(tag))
		{
			NodeDequeImpl.Node<Entry<Value>> node = map.get(tag);
			map.remove(tag);
			node.remove();
			return true;
		}
		return false;
	}

	/**
	 * Immutable tag/value pair with no equals or hashCode of its own, so equality between entries
	 * is identity.
	 */
	public static class Entry<Value>
	{
		private String tag;
		private Value value;

		public Entry(String tag, Value value)
		{
			this.tag=tag;
			this.value=value;
		}

		public String getTag()
		{
			return tag;
		}

		public Value getValue()
		{
			return value;
		}
	}
	
	/**
	 * Inner class so that remove can reach the outer map. It starts on the begin bound and can
	 * move both ways.
	 */
	public class TagQueueIterator implements java.util.Iterator<Entry<Value>>
	{
		      NodeDequeImpl.Node<Entry<Value>> node;
		      /** Whether the last move was previous(); remove() then steps the other way. */
		      boolean backward;
			   
				private TagQueueIterator(NodeDequeImpl.Node<Entry<Value>> node)
				{
					this.node = node;
				}
				
				public boolean hasNext()
				{
					return !node.getNext().isTerminalNode();
				}
				
				public Entry<Value> next()
				{
					backward = false;
					node = node.getNext();
					return node.getValue();
				}
				
				/**
				 * Call only after next() or previous(). Steps back against the last move before
				 * unlinking, so the next move in that direction gives the neighbour, then clears
				 * the tag so the map keeps matching the chain.
				 */
				public void remove()
				{
					NodeDequeImpl.Node<Entry<Value>> n = node;
					node = backward ? node.getNext() : node.getPrev();
					n.remove();
					map.remove(n.getValue().getTag());
				}
				
				public boolean hasPrevious()
				{
					return !node.getPrev().isTerminalNode();
				}
				
				public Entry<Value> previous()
				{
					backward = true;
					node = node.getPrev();
					return node.getValue();
				}
				
				public Entry<Value> current()
				{
					// Before any move this is the begin bound's value.
					return node.getValue();
				}
	}



	    
}
