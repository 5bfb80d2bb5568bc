// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.DebugNewProcessSequence_7_2: the new process steps for GDB 7.2 and later, whose programs are GDB's inferiors.
package org.eclipse.cdt.dsf.gdb.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** Adds stepAddInferior after stepInitializeBaseSequence. */
public class DebugNewProcessSequence_7_2 extends DebugNewProcessSequence {

	public DebugNewProcessSequence_7_2(DsfExecutor executor, boolean isInitial, IDMContext dmc, String file, Map<String, Object> attributes,
			DataRequestMonitor<IDMContext> rm) {
		super(executor, isInitial, dmc, file, attributes, rm);
	}

	@Override
	protected String[] getExecutionOrder(String group) {
		if (GROUP_TOP_LEVEL.equals(group)) {
			List<String> order = new ArrayList<>(Arrays.asList(super.getExecutionOrder(group)));
			order.add(order.indexOf("stepInitializeBaseSequence") + 1, "stepAddInferior"); //$NON-NLS-1$ //$NON-NLS-2$
			return order.toArray(new String[order.size()]);
		}
		return null;
	}

	/**
	 * The first program of the launch is GDB's first inferior, "i1". Another would need a new inferior
	 * (-add-inferior), which this stand-in does not make.
	 */
	@Execute
	public void stepAddInferior(RequestMonitor rm) {
		if (isInitial())
			setContainerContext(getProcessesService().createContainerContextFromGroupId(getCommandControl().getContext(), "i1")); //$NON-NLS-1$
		else
			rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Only the first program of a launch is debugged")); //$NON-NLS-1$
		rm.done();
	}
}
