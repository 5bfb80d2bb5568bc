// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.SessionType: what a GDB session debugs.
package org.eclipse.cdt.dsf.gdb.service;

public enum SessionType {
	LOCAL, REMOTE, CORE
}
