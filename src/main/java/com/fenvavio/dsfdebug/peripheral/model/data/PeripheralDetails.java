/*
 * Wraps one element of a peripheral description tree, an XMLPeripheral, and answers display
 * questions about it: size, access flags, enumeration and coprocessor status. The constructor
 * prepares what later calls reuse: for a field element (type 6) it builds a FieldHandler from the
 * offset text and, when the element names an enumeration, a PeripheralEnumeration; for every
 * element it caches whether any type 5 element that findType returns has an opcode. Sizes and
 * offsets are parsed from property strings in decimal or 0x hex, and the static
 * getPeripheralDetails finds a child element by name under a given parent.
 */
package com.fenvavio.dsfdebug.peripheral.model.data;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;
import com.fenvavio.utils.xmlparser.XMLElementIterator;

import java.math.BigInteger;

public class PeripheralDetails {
	public static final String HEX_PREFIX = "0x";
	public static final String ZERO = "0";
	public static final String EMPTY_STRING = "";

	public static final String FALSE_TRUE = "falseTrue";
	public static final String FALSE_TRUE_ENUM = "<enumeration id=\"" + FALSE_TRUE + "\">" + "  <enum name=\"false\" value=\"0\"/>" + "  <enum name=\"true\" value=\"1\"/>"
			+ "</enumeration>";

	// Used for default sorting columns in Peripheral viewer
	public static final int iID = 0;
	public static final int iADDRESS = 1;
	public static final int iVALUE = 2;

	/**
	 * Matches on "id" first and falls back to "displayName" only when no element has that id. Of
	 * the matches, the first whose own parent carries the given parent's ID as its id (or
	 * displayName) wins; null means none did, and a match whose parent has neither property
	 * throws.
	 */
	public static PeripheralDetails getPeripheralDetails(PeripheralDetails parent, String name) throws Exception {
		String nameProp = "id";
		AbstractXMLElement perips[] = AbstractXMLElement.findTypePropertyMatches(parent.getPeripheral().getChildren(), -1, nameProp, name);
		if (perips == null || perips.length == 0) {
			nameProp = "displayName";
			perips = AbstractXMLElement.findTypePropertyMatches(parent.getPeripheral().getChildren(), -1, nameProp, name);
		}

		String parentName = parent.getID();
		for (AbstractXMLElement perip : perips) {
			String thisParentName = perip.getParent().getProperty("id");
			if (thisParentName == null) {
				thisParentName = perip.getParent().getProperty("displayName");
			}
			if (thisParentName == null) {
				throw new Exception(String.format("Internal error: Unable to find parent name for %s in %s", name, parentName));
			}
			if (parentName.equals(thisParentName)) {
				return new PeripheralDetails((XMLPeripheral) perip);
			}
		}
		return null;
	}

	private PeripheralEnumeration enumeration = null;
	private FieldHandler field;
	private final XMLPeripheral peripheral;

	private boolean isCoprocessor = false;

	public PeripheralDetails(XMLPeripheral peripheral) {
		this.peripheral = peripheral;

		if (isField()) {
			field = new FieldHandler(getOffsetText());
			if (peripheral.getEnumPropertyType() != -1) {
				String enumID = peripheral.getProperty("enum");
				this.enumeration = new PeripheralEnumeration((XMLPeripheral) AbstractXMLElement.findTypePropertyMatch(peripheral.getRoot(), 1, "id", enumID));
			}
		}

		calcIsCoprocessor();
	}

	public void dispose() {

	}

	/*
	 * Cache the value of whether or not Copro Reg viewer is needed
	 */
	private void calcIsCoprocessor() {
		// Stops at the first type 5 element that carries an "opcode" property.
		Object registers[] = AbstractXMLElement.findType(peripheral, 5);
		for (Object element : registers) {
			if (element instanceof XMLPeripheral) {
				XMLPeripheral xmlRegister = (XMLPeripheral) element;
				if (xmlRegister.getProperty("opcode") != null) {
					isCoprocessor = true;
					return;
				}
			}
		}
	}

	/**
	 * Peripheral's addresses in the XML file are sometimes incorrect and does not
	 * include all the registers/values inside of it. So, we must calculate its size
	 * assuming the offset is correct
	 * 
	 * @return the larger of the reported and the calculated size
	 */
	public BigInteger calculateSize() {
		// Get the result reported in the XML
		BigInteger reported = toBigInteger(this.getSizeText());
		long calcSize = 0;
		// Only types 5 and 14 contribute, each by offset plus size; missing or undecodable values
		// count as 0. The reported size text must be decimal or lower-case 0x hex for toBigInteger
		// above.
		XMLElementIterator iterator = new XMLElementIterator(peripheral);
		while (iterator.hasNext()) {
			XMLPeripheral xe = (XMLPeripheral) iterator.next();
			switch (xe.getType()) {
			case 5:
			case 14: {
				// Hex string
				String offsetText = xe.getProperty("offset", ZERO);
				String sizeText = xe.getProperty("size", ZERO);
				long offset = toLong(offsetText);
				long size = toLong(sizeText);

				// Sum
				calcSize = Math.max(calcSize, offset + size);
			}
			// Cases 5 and 14 fall through to here, which does nothing.
			default: {

			}
			}
		}
		// Compare to the XML given one, and take the larger
		BigInteger calculated = BigInteger.valueOf(calcSize);
		// Example: reported "0x10" and a register at offset 0x1C of size 4 give 0x20, so the
		// mismatch is reported and 0x20 returned.
		if (calculated.compareTo(reported) > 0) {
			Activator.getDefault().reportError(String.format(Messages.getString("PeripheralDetails.0"), this.getID(), reported.toString(16), calculated.toString(16)));
		}
		calculated = calculated.max(reported);
		return calculated;
	}

	/**
	 * Any other value of what compares as equal. Addresses compare as offset numbers, so "0x8" sorts
	 * before "0x10".
	 */
	public int compareTo(PeripheralInstance compare, int what) {
		switch (what) {
		case iID:
			return getID().compareTo(compare.getID());
		case iADDRESS:
			// Offsets that Long.decode cannot read count as 0, while the ID case is a
			// case-sensitive String comparison.
			return Long.compare(toLong(getOffsetText()), toLong(compare.getOffsetText()));
		}
		return 0;
	}

	public String getAffects() {
		if (!isField()) {
			return peripheral.getProperty("affects");
		}
		return null;
	}

	private String getDefSize(XMLPeripheral peripheral) {
		// Ignores where it starts: it recurses to the root element and returns its "defRegSize",
		// or "0x04" when the root has none.
		XMLPeripheral parent = (XMLPeripheral) peripheral.getParent();
		if (parent == null) {
			return peripheral.getProperty("defRegSize", "0x04");
		}
		return getDefSize(parent);
	}

	protected String getDescription() {
		return peripheral.getDescription();
	}

	public PeripheralEnumeration getEnumeration() {
		return enumeration;
	}

	public String getFormatName() {
		return peripheral.getProperty("format", "");
	}

	public String getID() {
		return peripheral.getID();
	}

	public String getOffsetText() {
		return peripheral.getProperty("offset", "");
	}

	public String getParentName() {
		XMLPeripheral parent = (XMLPeripheral) peripheral.getParent();
		if (parent == null) {
			// The text "null", not a null reference, stands for having no parent.
			return "null";
		}
		return parent.getID();
	}

	public XMLPeripheral getPeripheral() {
		return peripheral;
	}

	public int getSizeInBytes() {
		int sizeBytes = 0;
		if (isField()) {
			// Bits round up to whole bytes, so 12 bits give (12 + 7) / 8 = 2.
			sizeBytes = (field.getNumBits() + 7) / 8;
		} else {
			String size = peripheral.getProperty("size");
			if (size == null) {
				sizeBytes = 0;
			} else {
				// Integer.decode takes decimal, 0x or # hex and leading-zero octal; other text
				// throws NumberFormatException.
				sizeBytes = Integer.decode(size);
			}
		}

		return sizeBytes;
	}

	public String getSizeText() {
		if (isField()) {
			// A four-bit field gives "[4]", not a number.
			return String.format("[%d]", field.getNumBits());
		}
		String size = peripheral.getProperty("size");
		if (size == null) {
			// A type 4 element without a size gets ""; any other element falls back to the root's
			// default register size.
			if (peripheral.getType() == 4) {
				size = EMPTY_STRING;
			} else {
				size = getDefSize(peripheral);
			}
		}
		return size;
	}

	public String getType() {
		return peripheral.getTypeString();
	}

	public boolean isCoprocessor() {
		return isCoprocessor;
	}

	public boolean isEnum() {
		if (enumeration != null)
			return true;
		return false;
	}

	public boolean isField() {
		if (peripheral.getType() == 6)
			return true;
		return false;
	}

	public boolean isMemoryInstance() {
		if (peripheral.getType() == 7)
			return true;
		return false;
	}

	public boolean isPeripheralInstance() {
		if (peripheral.getType() == 3)
			return true;
		return false;
	}

	public boolean isReadOnly() {
		// A field is read-only if it or its direct parent is marked; other elements check only
		// themselves. isVolatile and isWriteOnly follow the same rule.
		XMLPeripheral tryit = peripheral;
		if (isField()) {
			if (peripheral.getProperty("readOnly", false))
				return true;
			else
				tryit = (XMLPeripheral) peripheral.getParent();
		}

		return tryit.getProperty("readOnly", false);
	}

	public boolean isValidEnumValue(String name) {
		if (enumeration != null)
			return enumeration.isValidEnum(name);
		return false;
	}

	public boolean isVolatile() {
		XMLPeripheral tryit = peripheral;
		if (isField()) {
			if (peripheral.getProperty("readVolatile", false))
				return true;
			else
				tryit = (XMLPeripheral) peripheral.getParent();
		}

		return tryit.getProperty("readVolatile", false);
	}

	public boolean isWriteOnly() {
		XMLPeripheral tryit = peripheral;
		if (isField()) {
			if (peripheral.getProperty("writeOnly", false))
				return true;
			else
				tryit = (XMLPeripheral) peripheral.getParent();
		}

		return tryit.getProperty("writeOnly", false);
	}

	private BigInteger toBigInteger(String number) {
		// Only a lower-case "0x" selects hex; anything else is parsed as decimal.
		if (number.startsWith(HEX_PREFIX)) {
			return new BigInteger(number.substring(2), 16);
		} else {
			return new BigInteger(number);
		}
	}

	private long toLong(String string) {
		long lnum = 0;
		// A missing property, null, also gives 0.
		if (string != null) {
			try {
				lnum = Long.decode(string);
			} catch (NumberFormatException e) {
				// not a number, treat as 0
			}
		}
		return lnum;
	}
}
