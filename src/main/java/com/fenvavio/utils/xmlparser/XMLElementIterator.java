/*
 * Walks an element tree depth-first in document order with an explicit stack: next pops one
 * element and pushes its children, so descendants are reached only as the caller asks.
 */
package com.fenvavio.utils.xmlparser;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Walks an element and all its descendants, depth-first in document order.
 */
public class XMLElementIterator implements Iterator<Object> {

	private final Deque<Object> pending = new ArrayDeque<Object>();

	public XMLElementIterator(AbstractXMLElement root) {
		pending.push(root);
	}

	@Override
	public boolean hasNext() {
		return !pending.isEmpty();
	}

	@Override
	public Object next() {
		AbstractXMLElement element = (AbstractXMLElement) pending.pop();
		Object[] children = element.getChildren();
		// Pushed last to first, so the first child is popped next.
		for (int i = children.length - 1; i >= 0; i--) {
			pending.push(children[i]);
		}
		return element;
	}
}
