// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.launch.LaunchVMProvider and its nodes: the Debug view content of a GDB launch.
package org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.launch;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IProcesses.IProcessDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses.IThreadDMData;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerSuspendedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMData;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExitedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IResumedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IStartedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.StateChangeReason;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.concurrent.ViewerDataRequestMonitor;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.IRootVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMModelProxy;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.ModelProxyInstalledEvent;
import org.eclipse.cdt.dsf.ui.viewmodel.VMDelta;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.RootDMVMNode;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;

/**
 * Launch, then the program's containers (the processes service's processes being debugged) and the
 * launch's processes (GDB, the program's console), then each container's threads. A suspended
 * thread is selected, which makes it the debug context; a launch change (a process added)
 * refreshes the launch. Once the launch has terminated (its session and executor are over), its
 * proxies tell the viewers straight away and uninstall: the launch then shows the platform's content.
 */
@SuppressWarnings("restriction")
public class LaunchVMProvider extends AbstractDMVMProvider implements ILaunchesListener2 {

	public LaunchVMProvider(AbstractVMAdapter adapter, IPresentationContext presentationContext, DsfSession session) {
		super(adapter, presentationContext, session);
		IRootVMNode launchNode = new LaunchRootVMNode(this);
		setRootNode(launchNode);
		IVMNode containerNode = new ContainerVMNode(this, session);
		addChildNodes(launchNode, new IVMNode[] { containerNode, new ProcessVMNode(this) });
		// Threads get no child node in this stub, so the Debug view shows no stack frames. CDT's
		// provider adds a stack frames node below each thread.
		addChildNodes(containerNode, new IVMNode[] { new ThreadVMNode(this, session) });
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
	}

	@Override
	public void launchesChanged(final ILaunch[] launches) {
		for (final ILaunch launch : launches) {
			try {
				getExecutor().execute(() -> handleEvent(launch));
			} catch (RejectedExecutionException e) {
				// the session is over
			}
		}
	}

	@Override
	public void launchesTerminated(ILaunch[] launches) {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		for (ILaunch launch : launches) {
			for (IVMModelProxy proxy : getActiveModelProxies()) {
				if (proxy.getRootElement() == launch) {
					int index = Arrays.asList(manager.getLaunches()).indexOf(launch);
					proxy.fireModelChanged(new VMDelta(manager, IModelDelta.NO_CHANGE)
							.addNode(launch, index, IModelDelta.STATE | IModelDelta.CONTENT | IModelDelta.UNINSTALL).getRootDelta());
				}
			}
		}
	}

	@Override
	public void launchesAdded(ILaunch[] launches) {
	}

	@Override
	public void launchesRemoved(ILaunch[] launches) {
	}

	@Override
	public void dispose() {
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
		super.dispose();
	}

	/** The launch, whose deltas start at the launch manager, the Debug view's input. */
	static class LaunchRootVMNode extends RootDMVMNode {

		LaunchRootVMNode(AbstractVMProvider provider) {
			super(provider);
		}

		@Override
		public boolean isDeltaEvent(Object rootObject, Object event) {
			return !(event instanceof ILaunch) || event == rootObject;
		}

		@Override
		public void createRootDelta(Object rootObject, Object event, DataRequestMonitor<VMDelta> rm) {
			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			int index = Arrays.asList(manager.getLaunches()).indexOf(rootObject);
			int flags = event instanceof ModelProxyInstalledEvent ? IModelDelta.EXPAND : IModelDelta.NO_CHANGE;
			rm.done(new VMDelta(manager, IModelDelta.NO_CHANGE).addNode(rootObject, index, flags));
		}
	}

	/** The launch's processes, shown by the platform's own adapters. */
	static class ProcessVMNode extends AbstractVMNode {

		ProcessVMNode(AbstractVMProvider provider) {
			super(provider);
		}

		@Override
		public void update(IChildrenUpdate[] updates) {
			for (IChildrenUpdate update : updates) {
				if (update.getElement() instanceof ILaunch) {
					IProcess[] processes = ((ILaunch) update.getElement()).getProcesses();
					for (int i = 0; i < processes.length; i++)
						update.setChild(processes[i], i);
				}
				update.done();
			}
		}

		@Override
		public int getDeltaFlags(Object event) {
			return event instanceof ILaunch ? IModelDelta.CONTENT : IModelDelta.NO_CHANGE;
		}
	}

	static class ContainerVMNode extends AbstractDMVMNode implements IElementLabelProvider {

		ContainerVMNode(AbstractDMVMProvider provider, DsfSession session) {
			super(provider, session);
		}

		@Override
		protected void updateElementsInSessionThread(final IChildrenUpdate update) {
			IProcesses processes = getServicesTracker().getService(IProcesses.class);
			ICommandControlService control = getServicesTracker().getService(ICommandControlService.class);
			if (processes == null || control == null) {
				handleFailedUpdate(update);
				return;
			}
			processes.getProcessesBeingDebugged(control.getContext(), new ViewerDataRequestMonitor<IDMContext[]>(getExecutor(), update) {
				@Override
				protected void handleSuccess() {
					fillUpdateWithVMCs(update, Arrays.stream(getData()).filter(IContainerDMContext.class::isInstance).toArray(IDMContext[]::new));
					update.done();
				}
			});
		}

		/** "<process name> (Suspended|Running)"; the launch configuration's name when the process has none. */
		@Override
		protected void updateLabelInSessionThread(ILabelUpdate[] updates) {
			// This stub's container label carries only the name and run state, for example "hello
			// (Suspended)". CDT's container label also shows the process id.
			IRunControl runControl = getServicesTracker().getService(IRunControl.class);
			IProcesses processes = getServicesTracker().getService(IProcesses.class);
			for (final ILabelUpdate update : updates) {
				IContainerDMContext container = (IContainerDMContext) ((IDMVMContext) update.getElement()).getDMContext();
				boolean suspended = runControl != null && runControl.isSuspended(container);
				update.setImageDescriptor(DebugUITools.getImageDescriptor(suspended ? IDebugUIConstants.IMG_OBJS_DEBUG_TARGET_SUSPENDED : IDebugUIConstants.IMG_OBJS_DEBUG_TARGET), 0);
				final String state = suspended ? " (Suspended)" : " (Running)"; //$NON-NLS-1$ //$NON-NLS-2$
				Object launch = update.getElementPath().getFirstSegment();
				final String launchName = launch instanceof ILaunch && ((ILaunch) launch).getLaunchConfiguration() != null
						? ((ILaunch) launch).getLaunchConfiguration().getName() : container.toString();
				IProcessDMContext process = DMContexts.getAncestorOfType(container, IProcessDMContext.class);
				if (processes == null || process == null) {
					update.setLabel(launchName + state, 0);
					update.done();
					continue;
				}
				processes.getExecutionData(process, new DataRequestMonitor<IThreadDMData>(getExecutor(), null) {
					@Override
					protected void handleCompleted() {
						String name = isSuccess() && getData() != null && getData().getName() != null ? getData().getName() : launchName;
						update.setLabel(name + state, 0);
						update.done();
					}
				});
			}
		}

		@Override
		public int getDeltaFlags(Object event) {
			if (event instanceof ModelProxyInstalledEvent)
				return IModelDelta.EXPAND;
			if (event instanceof IDMEvent && ((IDMEvent<?>) event).getDMContext() instanceof IContainerDMContext) {
				if (event instanceof IStartedDMEvent || event instanceof IExitedDMEvent)
					return IModelDelta.CONTENT;
				if (event instanceof ISuspendedDMEvent || event instanceof IResumedDMEvent)
					return IModelDelta.STATE;
			}
			return IModelDelta.NO_CHANGE;
		}

		/** Adds the event's container (all containers when the proxy was installed), for the threads' deltas below it. */
		@Override
		public void buildDelta(Object event, final VMDelta parent, final int nodeOffset, final RequestMonitor rm) {
			final int flags = getDeltaFlags(event);
			if ((flags & IModelDelta.CONTENT) != 0) {
				parent.setFlags(parent.getFlags() | IModelDelta.CONTENT);
				rm.done();
				return;
			}
			final Object container = event instanceof IDMEvent
					? createVMContext(DMContexts.getAncestorOfType(((IDMEvent<?>) event).getDMContext(), IContainerDMContext.class)) : null;
			getChildElements(parent, new DataRequestMonitor<List<Object>>(getExecutor(), rm) {
				@Override
				protected void handleSuccess() {
					List<Object> containers = getData();
					for (int i = 0; i < containers.size(); i++)
						if (container == null || container.equals(containers.get(i)))
							parent.addNode(containers.get(i), nodeOffset >= 0 ? nodeOffset + i : -1, flags);
					rm.done();
				}
			});
		}
	}

	static class ThreadVMNode extends AbstractDMVMNode implements IElementLabelProvider {

		ThreadVMNode(AbstractDMVMProvider provider, DsfSession session) {
			super(provider, session);
		}

		@Override
		protected void updateElementsInSessionThread(final IChildrenUpdate update) {
			IRunControl runControl = getServicesTracker().getService(IRunControl.class);
			IContainerDMContext container = findDmcInPath(update.getViewerInput(), update.getElementPath(), IContainerDMContext.class);
			if (runControl == null || container == null) {
				handleFailedUpdate(update);
				return;
			}
			runControl.getExecutionContexts(container, new ViewerDataRequestMonitor<IExecutionDMContext[]>(getExecutor(), update) {
				@Override
				protected void handleSuccess() {
					fillUpdateWithVMCs(update, getData());
					update.done();
				}
			});
		}

		/** "Thread #<id> (Running)", or "(Suspended : <reason>)". */
		@Override
		protected void updateLabelInSessionThread(ILabelUpdate[] updates) {
			// The label here gives only the thread id and state. For example, a BREAKPOINT reason
			// on thread 2 gives "Thread #2 (Suspended : Breakpoint)", and USER_REQUEST gives "User
			// request". CDT's thread label also shows the thread's name.
			IRunControl runControl = getServicesTracker().getService(IRunControl.class);
			for (final ILabelUpdate update : updates) {
				IExecutionDMContext thread = (IExecutionDMContext) ((IDMVMContext) update.getElement()).getDMContext();
				final String name = thread instanceof IMIExecutionDMContext ? "Thread #" + ((IMIExecutionDMContext) thread).getThreadId() : "Thread"; //$NON-NLS-1$ //$NON-NLS-2$
				if (runControl == null || !runControl.isSuspended(thread)) {
					update.setImageDescriptor(DebugUITools.getImageDescriptor(IDebugUIConstants.IMG_OBJS_THREAD_RUNNING), 0);
					update.setLabel(name + " (Running)", 0); //$NON-NLS-1$
					update.done();
					continue;
				}
				update.setImageDescriptor(DebugUITools.getImageDescriptor(IDebugUIConstants.IMG_OBJS_THREAD_SUSPENDED), 0);
				runControl.getExecutionData(thread, new DataRequestMonitor<IExecutionDMData>(getExecutor(), null) {
					@Override
					protected void handleCompleted() {
						StateChangeReason reason = isSuccess() && getData() != null ? getData().getStateChangeReason() : null;
						String text = reason == null ? "" //$NON-NLS-1$
								: " : " + reason.name().charAt(0) + reason.name().substring(1).toLowerCase().replace('_', ' '); //$NON-NLS-1$
						update.setLabel(name + " (Suspended" + text + ")", 0); //$NON-NLS-1$ //$NON-NLS-2$
						update.done();
					}
				});
			}
		}

		@Override
		public int getDeltaFlags(Object event) {
			if (event instanceof ISuspendedDMEvent || event instanceof ModelProxyInstalledEvent)
				return IModelDelta.STATE | IModelDelta.SELECT;
			if (event instanceof IResumedDMEvent)
				return IModelDelta.STATE;
			if ((event instanceof IStartedDMEvent || event instanceof IExitedDMEvent)
					&& !(((IDMEvent<?>) event).getDMContext() instanceof IContainerDMContext))
				return IModelDelta.CONTENT;
			return IModelDelta.NO_CHANGE;
		}

		/**
		 * Suspend and resume: every thread's state. Suspend also selects the thread that stopped
		 * (the event's thread, else the container event's first triggering thread, else the first
		 * thread); when the proxy was installed, the first suspended thread is selected.
		 */
		@Override
		public void buildDelta(final Object event, final VMDelta parent, final int nodeOffset, final RequestMonitor rm) {
			if (getDeltaFlags(event) == IModelDelta.CONTENT) {
				parent.setFlags(parent.getFlags() | IModelDelta.CONTENT);
				rm.done();
				return;
			}
			getChildElements(parent, new DataRequestMonitor<List<Object>>(getExecutor(), rm) {
				@Override
				protected void handleSuccess() {
					List<Object> threads = getData();
					Object selected = null;
					if (event instanceof ModelProxyInstalledEvent) {
						IRunControl runControl = getServicesTracker().getService(IRunControl.class);
						for (Object thread : threads)
							if (selected == null && runControl != null && runControl.isSuspended((IExecutionDMContext) ((IDMVMContext) thread).getDMContext()))
								selected = thread;
					} else if (event instanceof ISuspendedDMEvent && !threads.isEmpty()) {
						IDMContext dmc = ((ISuspendedDMEvent) event).getDMContext();
						if (dmc instanceof IContainerDMContext)
							dmc = event instanceof IContainerSuspendedDMEvent && ((IContainerSuspendedDMEvent) event).getTriggeringContexts().length > 0
									? ((IContainerSuspendedDMEvent) event).getTriggeringContexts()[0] : null;
						selected = dmc != null && threads.contains(createVMContext(dmc)) ? createVMContext(dmc) : threads.get(0);
					}
					for (int i = 0; i < threads.size(); i++) {
						int flags = threads.get(i).equals(selected) ? IModelDelta.STATE | IModelDelta.SELECT : IModelDelta.STATE;
						if (event instanceof ModelProxyInstalledEvent && flags == IModelDelta.STATE)
							continue;
						parent.addNode(threads.get(i), nodeOffset >= 0 ? nodeOffset + i : -1, flags);
					}
					if (selected != null)
						parent.setFlags(parent.getFlags() | IModelDelta.EXPAND);
					rm.done();
				}
			});
		}
	}
}
