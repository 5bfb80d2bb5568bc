package com.fenvavio.config.info;

import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A chip description ("infolist"): the chip's peripheral and memory instances, the peripheral
 * and memory definitions they derive from (inside "peripherals"), and the enumerations.
 */
public class InfolistDB {

	private XMLPeripheral root;

	/**
	 * Reads the description; one that does not parse is logged under the name and leaves this
	 * empty.
	 */
	public void createFromStream(InputStream in, String name) {
		try {
			root = new XMLPeripheral(null, XMLParser.parse(in));
		} catch (Exception e) {
			root = null;
			Reporter.reportException(name, e);
		}
	}

	/** The elements below the root. */
	public Object[] getInfoList() {
		return (root != null) ? root.getChildren() : new Object[0];
	}

	/** The definitions inside the "peripherals" elements, or null when there is none. */
	public Object[] getPeripherals() {
		List<Object> definitions = null;
		for (Object element : getInfoList()) {
			XMLPeripheral xe = (XMLPeripheral) element;
			if ("peripherals".equals(xe.getTypeString())) { //$NON-NLS-1$
				if (definitions == null) {
					definitions = new ArrayList<Object>();
				}
				definitions.addAll(List.of(xe.getChildren()));
			}
		}
		return (definitions != null) ? definitions.toArray() : null;
	}

	public void dispose() {
		root = null;
	}
}
