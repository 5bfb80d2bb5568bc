/*
 * Extends the CDT GDB sequence that starts or restarts a process. It inserts one extra step
 * directly after the base initialization step; that step looks up the session's services,
 * including the target discovery service, and fails the sequence if any required one is missing.
 * The console-creation step and, on platforms other than Mac OS X and Linux, the input/output step
 * run their superclass work while the backend reports a local session, then switch it back to
 * remote. On Mac OS X, console creation also sets a started flag on the matching inferior through
 * reflection. The services tracker is disposed on rollback of base initialization and on cleanup.
 */
package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.services.TargetDiscoveryService;
import com.fenvavio.utils.general.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence.Execute;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence.RollBack;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.InferiorRuntimeProcess;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.IGDBProcesses;
import org.eclipse.cdt.dsf.gdb.service.SessionType;
import org.eclipse.cdt.dsf.gdb.service.StartOrRestartProcessSequence_7_0;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.MIInferiorProcess;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.RuntimeProcess;

/**
 * Overrides {@link StartOrRestartProcessSequence_7_0}
 * 
 * <ul>
 * <li>Adds {@link #stepCRTInitializeBaseSequence(RequestMonitor)} to set up our
 * own services and associated fields
 * <li>Overrides {@link #stepCreateConsole(RequestMonitor)} to solve a problem
 * with GDB's console (see {@link CRTGdbBackend} for more information)
 * </ul>
 */
public class CRTStartOrRestartProcessSequence_7_0 extends StartOrRestartProcessSequence_7_0 {

    /**
     * Copy of the restart flag given to the constructor; when true, useContinueCommand answers
     * false without asking the discovery service.
     */
    private final boolean fRestart;

    // Services
    private IGDBControl fCommandControl;
    private CommandFactory fCommandFactory;
    private IGDBProcesses fProcService;

    /**
     * Gives the session id used to find services, and the group id used to match the inferior
     * process on Mac OS X.
     */
    private IContainerDMContext fContainerDmc;
    private TargetDiscoveryService fTargetDiscoveryService;
    /**
     * Created in stepCRTInitializeBaseSequence; rollback and cleanup dispose it and set it to
     * null.
     */
    private DsfServicesTracker fTracker;
    private IGDBBackend fBackend;

    public CRTStartOrRestartProcessSequence_7_0(DsfExecutor executor, IContainerDMContext containerDmc,
            Map<String, Object> attributes, boolean restart, DataRequestMonitor<IContainerDMContext> rm) {
        super(executor, containerDmc, attributes, restart, rm);

        fRestart = restart;
        fContainerDmc = containerDmc;
    }

    protected IContainerDMContext getContainerContext() {
        return fContainerDmc;
    }

    /**
     * Steps are named by method name because the reflection sequence calls each step by name.
     */
    private String[] newInitSteps = { "stepCRTInitializeBaseSequence" };

    @Override
    protected String[] getExecutionOrder(String group) {
        // Only the top-level group is reordered; any other group, or a null order from the
        // superclass, yields null.
        if (GROUP_TOP_LEVEL.equals(group)) {
            String[] executionOrder = super.getExecutionOrder(group);
            if (executionOrder != null) {
                List<String> list = new ArrayList<String>(Arrays.asList(executionOrder));
                int initStep = list.indexOf("stepInitializeBaseSequence");
                // The new steps go right after the base step, so the services are set before later
                // steps use them: [stepInitializeBaseSequence, stepX] becomes
                // [stepInitializeBaseSequence, stepCRTInitializeBaseSequence, stepX]. If the base
                // step is absent, indexOf gives -1 and the new step goes first.
                list.addAll(initStep + 1, Arrays.asList(newInitSteps));
                return list.toArray(new String[list.size()]);
            }
        }
        return null;
    }

    @Execute
    public void stepCRTInitializeBaseSequence(final RequestMonitor rm) {
        // Get all of the needed services for the sequence.
        fTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), getContainerContext().getSessionId());
        fCommandControl = fTracker.getService(IGDBControl.class);
        fCommandFactory = fTracker.getService(IMICommandControl.class).getCommandFactory();
        fProcService = fTracker.getService(IGDBProcesses.class);
        fBackend = fTracker.getService(IGDBBackend.class);

        // The backend is not required here; if it is null, the later steps simply skip the
        // session-type switch because instanceof is false.
        if (fCommandControl == null || fCommandFactory == null || fProcService == null) {
            rm.setStatus(
                    new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, 10005, "Cannot obtain service", null)); //$NON-NLS-1$
            rm.done();
            return;
        }
        // Required because useContinueCommand reads from this service whenever the sequence is not
        // a restart.
        fTargetDiscoveryService = fTracker.getService(TargetDiscoveryService.class);
        if (fTargetDiscoveryService == null) {
            rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, 10005,
                    "Cannot obtain target discovery service", null)); //$NON-NLS-1$
            rm.done();
            return;
        }
        rm.done();
    }

    protected boolean useContinueCommand() {
        // Needs stepCRTInitializeBaseSequence to have run first, since that step sets
        // fTargetDiscoveryService.
        return fRestart ? false : fTargetDiscoveryService.getUseContinue();
    }

    @Override
    @Execute
    public void stepCreateConsole(RequestMonitor rm) {
        CRTGdbBackend backendService = null;

        // The backend reports a local session only while the superclass step runs; the switch back
        // to remote follows the call.
        if (fBackend instanceof CRTGdbBackend) {
            backendService = (CRTGdbBackend) fBackend;
            backendService.setFakeSessionType(SessionType.LOCAL, true);
        }

        super.stepCreateConsole(rm);

        if (backendService != null) {
            backendService.setFakeSessionType(SessionType.REMOTE, false);
        }

        // We need the InferiorRuntimeProcess to have "fStarted" to be true
        // so that events from the process will be sent to the console.
        // We use async because we are not in the dispatch thread.
        // This is only done on Mac OS X.
        if (Utils.isMacOSX()) {
            final ILaunch launch = getContainerContext().getAdapter(ILaunch.class);
            final String groupId = ((IMIContainerDMContext) getContainerContext()).getGroupId();
            DebugPlugin.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // Only the first inferior process whose group id attribute is missing, empty
                    // or equal to this container's group id gets the flag; the loop then stops.
                    for (IProcess p : launch.getProcesses()) {
                        if (p instanceof InferiorRuntimeProcess) {
                            String threadGroupId = p.getAttribute("org.eclipse.cdt.dsf.gdb.inferiorGroupId"); //$NON-NLS-1$
                            if (threadGroupId == null || threadGroupId.equals("") || threadGroupId.equals(groupId)) { //$NON-NLS-1$
                                setFieldOnInferior((InferiorRuntimeProcess) p, "fStarted", Boolean.TRUE); //$NON-NLS-1$
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    @Execute
    public void stepInitializeInputOutput(RequestMonitor rm) {
        CRTGdbBackend backendService = null;
        // On Mac OS X and Linux the superclass step sees the backend's normal session type.
        if (!Utils.isMacOSX() && !Utils.isLinux()) {
            if (fBackend instanceof CRTGdbBackend) {
                backendService = (CRTGdbBackend) fBackend;
                backendService.setFakeSessionType(SessionType.LOCAL, true);
            }
        }

        super.stepInitializeInputOutput(rm);

        if (backendService != null) {
            backendService.setFakeSessionType(SessionType.REMOTE, false);
        }
    }

    /**
     * Reads the private fProcess field of RuntimeProcess; the named field is set only when the
     * wrapped process is an MIInferiorProcess.
     */
    private void setFieldOnInferior(InferiorRuntimeProcess process, String fieldName, Boolean value) {
        try {
            // Use reflection to access fProcess
            Field fld = RuntimeProcess.class.getDeclaredField("fProcess"); //$NON-NLS-1$
            fld.setAccessible(true);
            Object p = fld.get(process);
            if (p instanceof MIInferiorProcess) {
                // getDeclaredField looks only at the exact runtime class, so a subclass that does
                // not declare the field throws and goes to the catch.
                fld = p.getClass().getDeclaredField(fieldName);
                fld.setAccessible(true);
                fld.set(p, value);
            }
        } catch (Exception e) {
            // Any reflection failure is reported and swallowed, so the sequence carries on.
            Activator.getDefault().reportException(e);
        }
    }

    @Override
    @RollBack("stepInitializeBaseSequence")
    public void rollBackInitializeBaseSequence(RequestMonitor rm) {
        // Nulling the tracker after dispose keeps a later rollback or cleanup from disposing it
        // twice.
        if (fTracker != null) {
            fTracker.dispose();
        }
        fTracker = null;
        super.rollBackInitializeBaseSequence(rm);
    }

    @Override
    @Execute
    public void stepCleanupBaseSequence(RequestMonitor requestMonitor) {
        // Same disposal as in rollback, so the tracker is released whether the sequence fails or
        // ends normally.
        if (fTracker != null) {
            fTracker.dispose();
        }
        fTracker = null;
        super.stepCleanupBaseSequence(requestMonitor);
    }
}
