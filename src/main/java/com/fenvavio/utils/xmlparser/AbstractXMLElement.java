package com.fenvavio.utils.xmlparser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An element of an XML document: its tag, its attributes (the properties), its text and its
 * child elements. Each kind of document gives its tags type codes and makes its own children.
 */
public abstract class AbstractXMLElement implements IXMLElement {

	private final AbstractXMLElement parent;
	private final String tag;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	private final List<AbstractXMLElement> children = new ArrayList<AbstractXMLElement>();
	private final String text;

	protected AbstractXMLElement(AbstractXMLElement parent, Element element) {
		this.parent = parent;
		tag = element.getTagName();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			properties.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		StringBuilder sb = new StringBuilder();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add(createChild((Element) node));
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(node.getNodeValue());
			}
		}
		text = sb.toString().trim().isEmpty() ? null : sb.toString();
	}

	/** Makes the element for a child of this one. */
	protected abstract AbstractXMLElement createChild(Element element);

	/** The tag. */
	public String getTypeString() {
		return tag;
	}

	/** The text inside the element, null when there is only white space. */
	public String getText() {
		return text;
	}

	public AbstractXMLElement getParent() {
		return parent;
	}

	public AbstractXMLElement getRoot() {
		return (parent == null) ? this : parent.getRoot();
	}

	@Override
	public Object[] getChildren() {
		return children.toArray();
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** The attribute, null when absent. */
	public String getProperty(String name) {
		return properties.get(name);
	}

	public String getProperty(String name, String def) {
		String value = properties.get(name);
		return (value != null) ? value : def;
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/** The attribute as a number (0x hex, or decimal); def when absent or no number. */
	public long getProperty(String name, long def) {
		try {
			return Long.decode(properties.get(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** The attribute as "true" or "false"; def when absent. */
	public boolean getProperty(String name, boolean def) {
		String value = properties.get(name);
		return (value != null) ? Boolean.parseBoolean(value.trim()) : def;
	}

	// Collects the matching elements among those given and their descendants, depth-first
	private static void findMatches(Object[] elements, int type, String prop, String value, List<AbstractXMLElement> found, boolean firstOnly) {
		for (int i = 0; i < elements.length && !(firstOnly && !found.isEmpty()); i++) {
			AbstractXMLElement element = (AbstractXMLElement) elements[i];
			if ((type == -1 || element.getType() == type) && value != null && value.equals(element.getProperty(prop))) {
				found.add(element);
			}
			findMatches(element.getChildren(), type, prop, value, found, firstOnly);
		}
	}

	/**
	 * The elements among those given and their descendants, depth-first, of that type (-1: any)
	 * whose property prop equals value. Empty when there are none.
	 */
	public static AbstractXMLElement[] findTypePropertyMatches(Object[] elements, int type, String prop, String value) {
		List<AbstractXMLElement> found = new ArrayList<AbstractXMLElement>();
		findMatches(elements, type, prop, value, found, false);
		return found.toArray(new AbstractXMLElement[found.size()]);
	}

	/** The first such element in the tree of root (root included), or null. */
	public static Object findTypePropertyMatch(Object root, int type, String prop, String value) {
		List<AbstractXMLElement> found = new ArrayList<AbstractXMLElement>();
		findMatches(new Object[] { root }, type, prop, value, found, true);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The elements of that type in the tree of root (root included), depth-first. */
	public static Object[] findType(AbstractXMLElement root, int type) {
		return IXMLElement.findType(new Object[] { root }, type);
	}

	/** The tree of root as XML text, which parses back to the same tree; "" for null. */
	public static String toXML(AbstractXMLElement root) {
		StringBuilder sb = new StringBuilder();
		if (root != null) {
			root.toXML(sb, ""); //$NON-NLS-1$
		}
		return sb.toString();
	}

	private void toXML(StringBuilder sb, String indent) {
		sb.append(indent).append('<').append(tag);
		for (Map.Entry<String, String> property : properties.entrySet()) {
			sb.append(' ').append(property.getKey()).append("=\"").append(escape(property.getValue()).replace("\"", "&quot;")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (text == null && children.isEmpty()) {
			sb.append("/>\n"); //$NON-NLS-1$
			return;
		}
		sb.append('>');
		if (text != null) {
			sb.append(escape(text));
		} else {
			sb.append('\n');
		}
		for (AbstractXMLElement child : children) {
			child.toXML(sb, indent + "  "); //$NON-NLS-1$
		}
		sb.append(text != null ? "" : indent).append("</").append(tag).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
