// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.GDBBackend: the service that starts GDB for a launch and owns its process.
package org.eclipse.cdt.dsf.gdb.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.IGDBLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.spawner.ProcessFactory;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.osgi.framework.BundleContext;

/** initialize() starts "<gdb> --interpreter mi2 --nx"; shutdown() kills GDB if it still runs. */
public class GDBBackend extends AbstractDsfService implements IGDBBackend {

	private final ILaunchConfiguration fLaunchConfiguration;
	private Process fProcess;

	public GDBBackend(DsfSession session, ILaunchConfiguration lc) {
		super(session);
		fLaunchConfiguration = lc;
	}

	@Override
	protected BundleContext getBundleContext() {
		return GdbPlugin.getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor requestMonitor) {
		super.initialize(new ImmediateRequestMonitor(requestMonitor) {
			@Override
			protected void handleSuccess() {
				doInitialize(requestMonitor);
			}
		});
	}

	private void doInitialize(RequestMonitor requestMonitor) {
		try {
			// GDB is started without waiting for its first prompt, and nothing watches for the
			// process to exit. CDT's own backend waits, within a timeout, for GDB to report that
			// it is ready, and runs a job that follows the process's state.
			fProcess = launchGDBProcess(getGDBPath().toOSString() + " --interpreter mi2 --nx"); //$NON-NLS-1$
		} catch (CoreException e) {
			requestMonitor.setStatus(e.getStatus());
			requestMonitor.done();
			return;
		}
		register(new String[] { IMIBackend.class.getName(), IGDBBackend.class.getName() }, new Hashtable<String, String>());
		requestMonitor.done();
	}

	@Override
	public void shutdown(RequestMonitor requestMonitor) {
		unregister();
		destroy();
		super.shutdown(requestMonitor);
	}

	protected Process launchGDBProcess(String commandLine) throws CoreException {
		try {
			return ProcessFactory.getFactory().exec(commandLine, null);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, -1, "Error while launching command " + commandLine, e)); //$NON-NLS-1$
		}
	}

	public Process getProcess() {
		return fProcess;
	}

	@Override
	public InputStream getMIInputStream() {
		return fProcess.getInputStream();
	}

	@Override
	public OutputStream getMIOutputStream() {
		return fProcess.getOutputStream();
	}

	@Override
	public InputStream getMIErrorStream() {
		return fProcess.getErrorStream();
	}

	@Override
	public State getState() {
		if (fProcess == null)
			return State.NOT_INITIALIZED;
		return fProcess.isAlive() ? State.STARTED : State.TERMINATED;
	}

	@Override
	public void destroy() {
		if (fProcess != null)
			fProcess.destroyForcibly();
	}

	@Override
	public IPath getGDBPath() {
		return LaunchUtils.getGDBPath(fLaunchConfiguration);
	}

	@Override
	public String getGDBInitFile() {
		return getAttribute(IGDBLaunchConfigurationConstants.ATTR_GDB_INIT, IGDBLaunchConfigurationConstants.DEBUGGER_GDB_INIT_DEFAULT);
	}

	/** The program; a relative path is taken in the configuration's project. */
	@Override
	public IPath getProgramPath() {
		String program = getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, ""); //$NON-NLS-1$
		if (program.isEmpty())
			return null;
		IPath path = new Path(program);
		if (!path.isAbsolute()) {
			String projectName = getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
			if (!projectName.isEmpty()) {
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
				if (project.getLocation() != null)
					path = project.getLocation().append(path);
			}
		}
		return path;
	}

	@Override
	public SessionType getSessionType() {
		String mode = getAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, ICDTLaunchConfigurationConstants.DEBUGGER_MODE_RUN);
		// Only the plain remote start mode gives REMOTE here. CDT's backend also treats the remote
		// attach mode as a remote session.
		if (ICDTLaunchConfigurationConstants.DEBUGGER_MODE_REMOTE.equals(mode))
			return SessionType.REMOTE;
		if (ICDTLaunchConfigurationConstants.DEBUGGER_MODE_CORE.equals(mode))
			return SessionType.CORE;
		return SessionType.LOCAL;
	}

	private String getAttribute(String name, String defaultValue) {
		try {
			return fLaunchConfiguration.getAttribute(name, defaultValue);
		} catch (CoreException e) {
			return defaultValue;
		}
	}
}
