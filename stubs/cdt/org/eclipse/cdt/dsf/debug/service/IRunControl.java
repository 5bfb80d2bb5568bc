// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.IRunControl: the run control service.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMData;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IRunControl extends IDsfService {

	/** Something that runs: a thread or a container of threads. */
	public interface IExecutionDMContext extends IDMContext {
	}

	/** A process or other container of threads. */
	public interface IContainerDMContext extends IExecutionDMContext {
	}

	public enum StateChangeReason {
		UNKNOWN, USER_REQUEST, STEP, BREAKPOINT, EXCEPTION, CONTAINER, WATCHPOINT, SIGNAL, SHAREDLIB, ERROR, EVALUATION, EVENT_BREAKPOINT
	}

	public enum StepType {
		STEP_OVER, STEP_INTO, STEP_RETURN, INSTRUCTION_STEP_OVER, INSTRUCTION_STEP_INTO, INSTRUCTION_STEP_RETURN
	}

	public interface IExecutionDMData extends IDMData {
		/** Why the context last stopped or started. */
		StateChangeReason getStateChangeReason();
	}

	public interface ISuspendedDMEvent extends IDMEvent<IExecutionDMContext> {
		StateChangeReason getReason();
	}

	public interface IResumedDMEvent extends IDMEvent<IExecutionDMContext> {
		StateChangeReason getReason();
	}

	/** A container stopped as a whole; the triggering contexts are the threads that caused it. */
	public interface IContainerSuspendedDMEvent extends ISuspendedDMEvent {
		IExecutionDMContext[] getTriggeringContexts();
	}

	public interface IContainerResumedDMEvent extends IResumedDMEvent {
		IExecutionDMContext[] getTriggeringContexts();
	}

	public interface IStartedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	public interface IExitedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	/** The threads of the container (the containers when it is null). */
	void getExecutionContexts(IContainerDMContext c, DataRequestMonitor<IExecutionDMContext[]> rm);

	void getExecutionData(IExecutionDMContext dmc, DataRequestMonitor<IExecutionDMData> rm);

	void canResume(IExecutionDMContext context, DataRequestMonitor<Boolean> rm);

	void canSuspend(IExecutionDMContext context, DataRequestMonitor<Boolean> rm);

	boolean isSuspended(IExecutionDMContext context);

	void resume(IExecutionDMContext context, RequestMonitor requestMonitor);

	void suspend(IExecutionDMContext context, RequestMonitor requestMonitor);

	boolean isStepping(IExecutionDMContext context);

	void canStep(IExecutionDMContext context, StepType stepType, DataRequestMonitor<Boolean> rm);

	void step(IExecutionDMContext context, StepType stepType, RequestMonitor requestMonitor);
}
