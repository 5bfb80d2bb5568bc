package com.fenvavio.config.info;

import com.fenvavio.utils.xmlparser.AbstractXMLElement;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * An element of a chip description (the reply to "mon info,all").
 */
public class XMLPeripheral extends AbstractXMLElement {

	// Element tags
	public static final String sTYPE_PERIPHERAL_INSTANCE = "peripheralInstance"; //$NON-NLS-1$
	public static final String sTYPE_MEMORY_INSTANCE = "memoryInstance"; //$NON-NLS-1$
	public static final String sTYPE_PERIPHERAL = "peripheral"; //$NON-NLS-1$
	public static final String sTYPE_MEMORY = "memory"; //$NON-NLS-1$
	public static final String sTYPE_REGISTER = "register"; //$NON-NLS-1$
	public static final String sTYPE_FIELD = "field"; //$NON-NLS-1$

	/** The type codes of the tags; any other tag (infolist, peripherals, enum) is 0. */
	private static final Map<String, Integer> TYPES = Map.of("enumeration", 1, sTYPE_PERIPHERAL, 2, //$NON-NLS-1$
			sTYPE_PERIPHERAL_INSTANCE, 3, "registerGroup", 4, sTYPE_REGISTER, 5, sTYPE_FIELD, 6, //$NON-NLS-1$
			sTYPE_MEMORY_INSTANCE, 7, sTYPE_MEMORY, 14, "info", 20); //$NON-NLS-1$

	public XMLPeripheral(XMLPeripheral parent, Element element) {
		super(parent, element);
	}

	@Override
	protected AbstractXMLElement createChild(Element element) {
		return new XMLPeripheral(this, element);
	}

	@Override
	public int getType() {
		return TYPES.getOrDefault(getTypeString(), 0);
	}

	/** The id, or else the display name. */
	public String getID() {
		return getProperty("id", getProperty("displayName")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getDescription() {
		return getProperty("description"); //$NON-NLS-1$
	}

	/** The kind of a memory, e.g. "RAM" or "Flash". */
	public String getTypeProperty() {
		return getProperty("type"); //$NON-NLS-1$
	}

	/** -1 when the element names no enumeration, else the type code of an enumeration. */
	public int getEnumPropertyType() {
		return (getProperty("enum") == null) ? -1 : 1; //$NON-NLS-1$
	}
}
