/*
 * Holds the named values of one enumeration element as an ordered array of name, value and
 * description entries and answers lookups by name or by index. The constructor fills the array
 * once from the element's children, or with a built-in false/true pair valued "0" and "1" when the
 * element is null; the name list, the value list and the index lookup all follow this one order.
 */
package com.fenvavio.dsfdebug.peripheral.model.data;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.dsfdebug.Activator;

import java.util.ArrayList;

public class PeripheralEnumeration {
	private class EnumField {
		final String name;
		final String value;
		final String description;

		EnumField(String name, String value, String description) {
			this.name = name;
			this.value = value;
			this.description = description;
		}

		public String getDescription() {
			// Falls back to the name when no description was given.
			if (description == null)
				return getName();
			return description;
		}

		String getName() {
			return name;
		}

		String getValue() {
			return value;
		}
	}

	EnumField enumFields[] = null;

	public PeripheralEnumeration(XMLPeripheral enumeration) {
		enumFields = getEnumFields(enumeration);
	}

	public String getEnumerationDescription(final String name) throws Exception {
		// Exact, case-sensitive match; an unknown or null name is returned unchanged.
		if (enumFields == null || name == null)
			return name;
		for (EnumField enumField : enumFields) {
			if (name.equals(enumField.getName())) {
				return enumField.getDescription();
			}
		}
		return name;
	}

	public String[] getEnumerationNames() {
		String names[] = new String[enumFields.length];
		for (int i = 0; i < enumFields.length; i++) {
			names[i] = enumFields[i].getName();
		}
		return names;
	}

	public String getEnumerationValue(int index) throws Exception {
		// Indexes follow the order of getEnumerationNames; when out of range, the message lists
		// all names comma-separated, such as "false,true", together with the bad index.
		if (index >= enumFields.length || index < 0) {
			StringBuilder sb = new StringBuilder();
			for (String name : getEnumerationNames()) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(name);
			}
			throw new Exception(String.format(Messages.getString("PeripheralEnumeration.0"), sb.toString(), index)); //$NON-NLS-1$
		}
		return enumFields[index].getValue();
	}

	public String[] getEnumerationValues() {
		String names[] = new String[enumFields.length];
		for (int i = 0; i < enumFields.length; i++) {
			names[i] = enumFields[i].getValue();
		}
		return names;
	}

	private EnumField[] getEnumFields(XMLPeripheral enumeration) {
		EnumField fields[] = null;
		if (enumeration == null) {
			fields = new EnumField[2];
			fields[0] = new EnumField(Boolean.toString(false), "0", "False value");
			fields[1] = new EnumField(Boolean.toString(true), "1", "True value");
			return fields;
		} else {
			Object enums[] = enumeration.getChildren();
			ArrayList<PeripheralEnumeration.EnumField> enumFields = new ArrayList<PeripheralEnumeration.EnumField>();
			for (Object enumElement : enums) {
				XMLPeripheral enm = (XMLPeripheral) enumElement;
				String name = enm.getProperty("name");
				String value = enm.getProperty("value");
				String description = enm.getProperty("description");
				// Children without a "name" are dropped, while a missing value or description
				// stays null.
				if (name != null) {
					enumFields.add(new EnumField(name, value, description));
				}
			}
			// An empty enumeration is only reported while tracing, and an empty array is still
			// returned.
			if (enumFields.size() == 0) {
				if (Activator.getDefault().isTracing()) {
					Activator.getDefault().reportError(String.format("Internal: no enums defined for %s", enumeration.getID()));
				}
			}
			return enumFields.toArray(new EnumField[enumFields.size()]);
		}
	}

	public boolean hasEnumerations() {
		if (enumFields != null) {
			if (enumFields.length > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean isValidEnum(String name) {
		// Unlike getEnumerationDescription, case is ignored here, so "TRUE" is valid for the
		// built-in pair.
		for (EnumField enumField : enumFields) {
			if (name.equalsIgnoreCase(enumField.getName())) {
				return true;
			}
		}
		return false;
	}
}
