/*
 * Checks two collections: NodeDeque, with deque operations at both ends, null elements and removal
 * through its iterators in both directions; and TagQueue, a queue of tagged entries that rejects a
 * second entry with a tag already present and offers an iterator that can also step back.
 */
package com.c10n.utilities.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class CollectionsTest {

	/**
	 * Drains what an iterator has left into a list, so whole orders can be compared in one
	 * assertion.
	 */
	static <V> List<V> list(Iterator<V> iterator) {
		List<V> list = new ArrayList<>();
		iterator.forEachRemaining(list::add);
		return list;
	}

	@Test
	void dequeWorksAtBothEnds() {
		// Trace: b,c; addFirst gives a,b,c; offerLast appends null; push puts "first" in front,
		// giving first,a,b,c,null.
		NodeDeque<String> deque = new NodeDeque<>(Arrays.asList("b", "c"));
		deque.addFirst("a");
		deque.offerLast(null);
		deque.push("first");

		assertEquals(Arrays.asList("first", "a", "b", "c", null), list(deque.iterator()));
		assertEquals(Arrays.asList(null, "c", "b", "a", "first"), list(deque.descendingIterator()));
		assertEquals(5, deque.size());
		assertEquals("first", deque.pop());
		// The null taken from the tail is a stored element, not a sign of an empty deque.
		assertNull(deque.removeLast());
		assertTrue(deque.removeFirstOccurrence("b"));
		assertEquals(Arrays.asList("a", "c"), list(deque.iterator()));
		assertEquals("c", deque.peekLast());
		deque.clear();
		assertTrue(deque.isEmpty());
	}

	@Test
	void emptyDequeThrowsOrAnswersNull() {
		NodeDeque<String> deque = new NodeDeque<>();
		// On an empty deque the removing and getting methods throw NoSuchElementException, while
		// the peek and poll methods return null.
		assertThrows(NoSuchElementException.class, deque::removeFirst);
		assertThrows(NoSuchElementException.class, deque::getLast);
		assertThrows(NoSuchElementException.class, deque::element);
		assertNull(deque.peekFirst());
		assertNull(deque.pollLast());
		assertFalse(deque.iterator().hasNext());
	}

	@Test
	void iteratorRemovesWhileWalkingBothWays() {
		NodeDeque<Integer> deque = new NodeDeque<>(Arrays.asList(1, 2, 3, 4));
		// Removing through the iterator while walking drops 2 and 4 and leaves 1,3.
		for (Iterator<Integer> it = deque.iterator(); it.hasNext();) {
			if (it.next() % 2 == 0) {
				it.remove();
			}
		}
		assertEquals(Arrays.asList(1, 3), list(deque.iterator()));
		Iterator<Integer> descending = deque.descendingIterator();
		// The descending iterator starts at the last element, 3, so removing it leaves only 1.
		descending.next();
		descending.remove();
		assertEquals(Arrays.asList(1), list(deque.iterator()));
	}

	@Test
	void tagQueueKeepsOrderAndUniqueTags() {
		TagQueue<Integer> queue = new TagQueue<>();
		queue.add("a", 1);
		queue.add("b", 2);
		queue.add("c", 3);

		// A duplicate tag makes add throw, while offer just returns false; a removed tag cannot be
		// removed twice.
		assertThrows(IllegalStateException.class, () -> queue.add("b", 4));
		assertFalse(queue.offer(new TagQueue.Entry<>("a", 5)));
		assertTrue(queue.removeTag("b"));
		assertFalse(queue.removeTag("b"));
		assertEquals(2, queue.size());

		// After "b" is removed the queue holds a,c in insertion order.
		TagQueue<Integer>.TagQueueIterator it = queue.iterator();
		assertFalse(it.hasPrevious());
		assertEquals("a", it.next().getTag());
		assertEquals("c", it.next().getTag());
		assertTrue(it.hasPrevious());
		// previous steps back to "a", and current then returns the entry last returned, with value
		// 1.
		assertEquals("a", it.previous().getTag());
		assertEquals(1, it.current().getValue());

		assertEquals("a", queue.poll().getTag());
		// Once poll has taken "a", the tag is free again; the new entry goes to the end, giving
		// c,a.
		queue.add("a", 6);
		assertEquals("c", queue.remove().getTag());
		assertEquals(6, queue.peek().getValue());
		queue.clear();
		assertNull(queue.poll());
		assertThrows(NoSuchElementException.class, queue::remove);
	}
}
