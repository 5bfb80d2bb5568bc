package com.fenvavio.dsfdebug.peripheral.render;

/**
 * A column of the peripheral rendering: its header, width weight, content and whether it sorts.
 */
public class PeripheralColumnInfo {

	public enum ColumnType {
		REGISTER, ADDRESS, VALUE, DESCRIPTION, IMAGE, OFFSET, SIZE, TYPE
	}

	final String header;
	final int weight;
	final ColumnType type;
	final boolean sortable;

	public PeripheralColumnInfo(String header, int weight, ColumnType type, boolean sortable) {
		this.header = header;
		this.weight = weight;
		this.type = type;
		this.sortable = sortable;
	}
}
