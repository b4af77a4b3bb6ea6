package com.c10n.utilities.collections;

import java.util.NoSuchElementException;

/**
 * A doubly linked chain of nodes between two sentinel nodes, begin and end. The chain is empty
 * when begin's next is end. NodeDeque builds the Deque methods on it, TagQueue keeps the nodes
 * themselves to remove them later.
 */
public abstract class NodeDequeImpl<Value>
{
	/**
	 * A node of the chain: a value node, or one of the two sentinels. The sentinels hold no value
	 * and point to themselves at the open side: begin's prev is begin, end's next is end.
	 */
	public static class Node<V>
	{
		private Node<V> prev;
		private Node<V> next;
		private final V value;
		private final boolean terminal;
		private boolean removed;

		private Node(V value, boolean terminal)
		{
			this.value = value;
			this.terminal = terminal;
		}

		public Node<V> getNext()
		{
			return next;
		}

		public Node<V> getPrev()
		{
			return prev;
		}

		/**
		 * The value stays readable after remove().
		 *
		 * @throws NoSuchElementException on a sentinel
		 */
		public V getValue()
		{
			if (terminal) {
				throw new NoSuchElementException();
			}
			return value;
		}

		public boolean isTerminalNode()
		{
			return terminal;
		}

		public boolean isElement()
		{
			return !terminal && !removed;
		}

		/**
		 * Links a new node holding v between this node's predecessor and this node.
		 *
		 * @return the new node
		 * @throws IllegalStateException on the begin node or on a removed node
		 */
		public Node<V> insertBefore(V v)
		{
			if (removed || prev == this) {
				throw new IllegalStateException("no node can be inserted here");
			}
			Node<V> node = new Node<V>(v, false);
			node.prev = prev;
			node.next = this;
			prev.next = node;
			prev = node;
			return node;
		}

		/**
		 * Unlinks this node from the chain.
		 *
		 * @throws NoSuchElementException on a sentinel
		 * @throws IllegalStateException when the node was removed already
		 */
		public void remove()
		{
			if (terminal) {
				throw new NoSuchElementException();
			}
			if (removed) {
				throw new IllegalStateException("node already removed");
			}
			prev.next = next;
			next.prev = prev;
			removed = true;
		}
	}

	private final Node<Value> begin = new Node<Value>(null, true);
	private final Node<Value> end = new Node<Value>(null, true);

	protected NodeDequeImpl()
	{
		begin.prev = begin;
		begin.next = end;
		end.prev = begin;
		end.next = end;
	}

	public Node<Value> getBegin()
	{
		return begin;
	}

	public Node<Value> getEnd()
	{
		return end;
	}
}
