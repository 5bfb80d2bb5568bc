// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.command.IEventListener: gets the output that the debugger sends on its own.
package org.eclipse.cdt.dsf.debug.service.command;

public interface IEventListener {

	void eventReceived(Object output);
}
