package com.fenvavio.dsfdebug.peripheral.render;

import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralRegister;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Cell editor choosing one of the names of a register's enumeration; its value is the index of
 * the name.
 */
public class PeripheralEnumerationCellEditor extends ComboBoxCellEditor {

	public PeripheralEnumerationCellEditor(Composite parent, PeripheralRegister register) {
		super(parent, getEnumerationValues(register), SWT.READ_ONLY);
	}

	/** The names of the register's enumeration */
	public static String[] getEnumerationValues(PeripheralRegister register) {
		return register.getEnumeration().getEnumerationNames();
	}

	/** The values of the register's enumeration, in the order of the names */
	public static String[] getEnumerationRawValues(PeripheralRegister register) {
		return register.getEnumeration().getEnumerationValues();
	}
}
