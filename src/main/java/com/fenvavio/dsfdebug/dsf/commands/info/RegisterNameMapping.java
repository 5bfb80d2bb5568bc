/*
 * Pairs a register's gdb name with its stub name, and getGdbname falls back to the stub name when
 * no gdb name was given.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

public class RegisterNameMapping {
	
	final String gdbname;
	final String name;
	
	RegisterNameMapping(String gdbname, String name) {
		this.gdbname = gdbname;
		this.name = name;
	}
	
	public String getGdbname() {
		if (gdbname == null) {
			return name;
		}
		return gdbname;
	}
	
	public String getName() {
		return name;
	}
	
}
