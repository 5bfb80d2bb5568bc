/*
 * Turns MI output for a given command string into an MIInfo result object.
 */
package com.fenvavio.dsfdebug.dsf.console;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public interface IStubCommandReplyHandler {
	MIInfo getMonResult(MIOutput output, String command);
}
