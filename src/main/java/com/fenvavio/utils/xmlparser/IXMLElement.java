package com.fenvavio.utils.xmlparser;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of an XML document read into a tree.
 */
public interface IXMLElement {

	/** The kind of element, a code that each document class gives its tags. */
	int getType();

	/** The child elements, in document order. */
	Object[] getChildren();

	/**
	 * The elements of that type among the given ones and their descendants, depth-first in
	 * document order.
	 */
	static Object[] findType(Object[] elements, int type) {
		List<Object> found = new ArrayList<Object>();
		findType(elements, type, found);
		return found.toArray();
	}

	private static void findType(Object[] elements, int type, List<Object> found) {
		for (Object element : elements) {
			if (element instanceof IXMLElement) {
				if (((IXMLElement) element).getType() == type) {
					found.add(element);
				}
				findType(((IXMLElement) element).getChildren(), type, found);
			}
		}
	}
}
