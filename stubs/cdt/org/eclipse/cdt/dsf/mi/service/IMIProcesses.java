// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.IMIProcesses: the processes service of an MI debugger, which makes the MI contexts.
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;

public interface IMIProcesses extends IProcesses {

	IThreadDMContext createThreadContext(IProcessDMContext processDmc, String threadId);

	IProcessDMContext createProcessContext(ICommandControlDMContext controlDmc, String pid);

	IMIExecutionDMContext createExecutionContext(IContainerDMContext containerDmc, IThreadDMContext threadDmc, String threadId);

	IMIContainerDMContext createContainerContext(IProcessDMContext processDmc, String groupId);

	/** The container of GDB's thread group, with its process context. */
	IMIContainerDMContext createContainerContextFromGroupId(ICommandControlDMContext controlDmc, String groupId);
}
