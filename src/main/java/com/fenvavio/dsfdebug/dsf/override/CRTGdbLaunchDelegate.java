/*
 * Launch delegate that creates CRTGdbLaunch instances, supplies the custom services factory and
 * reads the GDB version by running the configured binary. Before each launch, preLaunchCheck
 * refuses projects with an expired license, fills in default attributes for configurations that
 * lack the init flag, and rejects any configuration whose stored version differs from
 * CRT_LAUNCH_VERSION. The delegate keeps the launch last made by getLaunch, so that cleanupLaunch
 * can shut its session down on that session's executor.
 */
package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.target.TargetElement;
import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.ctrlcenter.launch.ICRTLaunchDelegate;
import com.fenvavio.debugcommon.debugconfig.DbgCfgManager;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.general.RunCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunchDelegate;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.utils.spawner.ProcessFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

@SuppressWarnings("restriction")
public class CRTGdbLaunchDelegate extends GdbLaunchDelegate implements ICRTLaunchDelegate {
	
	
	/**
	 * initialiseWorkingCopy writes this value into each configuration and isSupportedVersion
	 * accepts only an exact match. If it is raised to 2, a saved configuration still holding 1
	 * already has the init flag, so it is not rewritten and is refused with the
	 * delete-and-recreate message.
	 */
	public static final int CRT_LAUNCH_VERSION = 1;
	
	/**
	 * Assigned only in getLaunch, so it refers to the most recent launch this delegate created.
	 */
	private GdbLaunch fGdbLaunch;

	public CRTGdbLaunchDelegate() {
		super();
	}
	
	/**
	 * Make CRTGdbLaunch 
	 */
	@Override
	public ILaunch getLaunch(ILaunchConfiguration config, String mode) throws CoreException {
		// The launch starts with no source locator; one is built from the launch's own session
		// after initialize() and set afterwards.
		GdbLaunch launch = new CRTGdbLaunch(config, mode, null);
		launch.initialize();
		launch.setSourceLocator(getSourceLocator(config, launch.getSession()));
		fGdbLaunch = launch;
		return launch;
	}

	/**
	 * Override the base implementation of cleanupLaunch
	 * to also shut down the session of the launch created by getLaunch,
	 * if there is one.
	 */
	protected void cleanupLaunch() throws DebugException {
		super.cleanupLaunch();
		if (fGdbLaunch != null) {
			// We need to call shutdownSession() on the right executor, since
			// it checks that it is on that executor.
			Query<Object> query = new Query<Object>() {
				@Override
				protected void execute(DataRequestMonitor<Object> rm) {
					// Runs on the session executor because the query was passed to that executor;
					// query.get() below waits until the request monitor completes.
					fGdbLaunch.shutdownSession(rm);
				}
			};
			fGdbLaunch.getSession().getExecutor().execute(query);
			try {
				query.get();
			} catch (InterruptedException e) {
				throw new DebugException(new Status(IStatus.ERROR,
						GdbPlugin.PLUGIN_ID, DebugException.INTERNAL_ERROR,
					"InterruptedException while shutting down debugger launch " + fGdbLaunch, e)); //$NON-NLS-1$
			} catch (ExecutionException e) {
				throw new DebugException(new Status(IStatus.ERROR,
						GdbPlugin.PLUGIN_ID, DebugException.REQUEST_FAILED,
						"Error in shutting down debugger launch " + fGdbLaunch, e)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Get the GDB version
	 */
	@Override
	public String getGDBVersion(ILaunchConfiguration config)  throws CoreException {
		Process process = null;
		String gdbPath = LaunchUtils.getGDBPath(config).toOSString();
		// The command string is used only for tracing and error messages; exec gets a separate
		// argument array, so a path that contains spaces stays one argument.
		String command = gdbPath + " --version";
		try {
			String[] envp = RunCommand.buildEnvpFromMap(DebugPlugin.getDefault().getLaunchManager().getNativeEnvironmentCasePreserved());


			// Setting this environment variable to any non-empty value traces the command and its
			// environment.
			String env = System.getenv("CRT_DEBUG_DEBUG");
			if ((env != null) && !env.isEmpty()) {
				Activator.getDefault().trace(String.format("Executing '%s' with following environment", command));
				Activator.getDefault().trace(envp);
			}
	
			process = ProcessFactory.getFactory().exec(new String[] { gdbPath, "--version" }, envp);
		} catch (IOException e) {
			throw new DebugException(new Status(
					IStatus.ERROR, GdbPlugin.PLUGIN_ID,
					DebugException.REQUEST_FAILED,
					"Error while launching command: " + command, e));
		}
		
		InputStream gdbInputStream = null;
		StringBuilder outBuffer = new StringBuilder(200);
		try {

			gdbInputStream = process.getInputStream();
			BufferedReader reader = new BufferedReader (new InputStreamReader (gdbInputStream));
			String line;
			while((line = reader.readLine()) != null) {
				outBuffer.append(line);
			}
		} catch (IOException e) {
			throw new DebugException(new Status(
					IStatus.ERROR, GdbPlugin.PLUGIN_ID,
					DebugException.REQUEST_FAILED,
					"Error reading GDB STDOUT after sending: " + command, e));
		} finally {
			if (gdbInputStream != null) {
				try { gdbInputStream.close(); } catch (IOException e1) { /* */ }
			}
			// The process is destroyed whether reading succeeded or threw.
			process.destroy();
		}
		
		// The version is taken from the joined text by the CDT utility.
		return LaunchUtils.getGDBVersionFromText(outBuffer.toString());
	}

	/**
	 * Fills a working copy with default launch attributes for projectName, but does not save it.
	 * Any exception is logged and stops the method before the init flag and version are written.
	 */
	public void initialiseWorkingCopy(ILaunchConfigurationWorkingCopy workingCopy, String projectName) {
		try {
			DbgCfgManager theDbgCfgManager = DbgCfgManager.getDefault();

			workingCopy.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", projectName);
			
			workingCopy.setAttribute("org.eclipse.cdt.launch.use_terminal", false);
			workingCopy.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "");
			
			String debuggerName = CRTDebugUtils.getDebuggerName();
			
			workingCopy.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUG_NAME, debuggerName);
			workingCopy.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", debuggerName);
			String debuggerInit = CRTDebugUtils.getDebuggerInit();
			workingCopy.setAttribute(IMILaunchConfigurationConstants.ATTR_GDB_INIT, debuggerInit);
			workingCopy.setAttribute("org.eclipse.cdt.dsf.gdb.GDB_INIT", debuggerInit);

			workingCopy.setAttribute("org.eclipse.cdt.launch.DEBUGGER_STOP_AT_MAIN", true);
			workingCopy.setAttribute("org.eclipse.cdt.launch.DEBUGGER_STOP_AT_MAIN_SYMBOL", "main");
			workingCopy.setAttribute("org.eclipse.cdt.launch.DEBUGGER_START_MODE", "remote");
			workingCopy.setAttribute("org.eclipse.cdt.dsf.gdb.NON_STOP", false);

			// When no target configuration is found, configNames keeps its single null entry, so
			// targetName becomes null: the targetbase attribute is set to null and the target XML
			// is skipped.
			TargetConfig targetConfig = TargetConfig.findTargetConfig(projectName, true);
			String targetVendor = null;
			String targetProcessor = null;
			String targetPackage = null;

			if (targetConfig != null) {
				targetVendor = targetConfig.getVendor();
				targetProcessor = targetConfig.getProcessor();
				targetPackage = targetConfig.getPackage();
			}
			
			String[] configNames = new String[1];
			if (targetVendor != null)
				configNames = theDbgCfgManager.getDebugConfigNames(targetVendor, targetPackage, targetProcessor);
			String targetName = null;
			// A null or empty result from getDebugConfigNames also leaves targetName null;
			// otherwise the first name is used.
			if ((configNames != null) && (configNames.length > 0))
				targetName = configNames[0];
			URL configURL = theDbgCfgManager.getDebugConfigURL(targetName);
			workingCopy.setAttribute("com.fenvavio.ctrlcenter.targetbase", targetName);

			if (targetName != null)
			{
				TargetElementDB targetDB = new TargetElementDB();
				targetDB.parseConfig(configURL, targetName);
				// The parsed target database is stored in the configuration as XML.
				workingCopy.setAttribute("com.fenvavio.ctrlcenter.targetconfig", TargetElement.toXML(targetDB.getDB()));
			}
			
			// Written last, so an exception earlier in this method leaves the configuration
			// without the init flag and version. The exception is logged.
			workingCopy.setAttribute("com.fenvavio.ctrlcenter.crtInit", true);
			workingCopy.setAttribute("com.fenvavio.ctrlcenter.version", CRT_LAUNCH_VERSION);
					
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
	}

	/**
	 * A configuration whose attribute cannot be read counts as not initialized.
	 */
	private boolean isInitialized(ILaunchConfiguration configuration) {
		boolean init = false;
		try {
			init = configuration.getAttribute("com.fenvavio.ctrlcenter.crtInit", false);
		} catch (CoreException e) {
			
		}
		return init;
	}
	
	/**
	 * A missing or unreadable version reads as 0, which matches only if CRT_LAUNCH_VERSION were 0.
	 */
	private boolean isSupportedVersion(ILaunchConfiguration configuration) {
		int version = 0;
		try {
			version = configuration.getAttribute("com.fenvavio.ctrlcenter.version", 0);
		} catch (CoreException e) {
			
		}
		if (version == CRT_LAUNCH_VERSION)
			return true;
		else
			return false;
	}

	@Override
	public boolean preLaunchCheck(ILaunchConfiguration configuration,
			String mode, IProgressMonitor monitor) throws CoreException {
		
		boolean ok = true;
		
		String projectName = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "Launch");
		
		ProductConfiguration config = ProductConfiguration.getConfigurationSettings();
		// An expired license cleans up and fails before the configuration is touched.
		if (config.checkLicenseExpired(projectName)) {
			ok = false;
			cleanupLaunch();
			return ok;
		}

		// The defaults are written to a working copy and saved, and the version check runs
		// afterwards.
		if (!isInitialized(configuration)) {
			ILaunchConfigurationWorkingCopy workingCopy = configuration.getWorkingCopy();
			initialiseWorkingCopy(workingCopy, projectName);
			workingCopy.doSave();
		}
		
		// The base pre-launch check runs only for a supported version.
		if (!isSupportedVersion(configuration)) {
			ok = false;
			Activator.getDefault().reportError(String.format("Incompatible launch configuration. Please delete and recreate your debug configuration: %s", configuration.getName()));
		} else {
			ok = super.preLaunchCheck(configuration, mode, monitor);
		}
		
		// Every failing path after the license check goes through cleanupLaunch, so the session of
		// the launch made by getLaunch is shut down.
		if (!ok) {
			cleanupLaunch();
		}
		
		return ok;
	}

	@Override
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {

		// Adds nothing to the base launch sequence.
		super.launch(configuration, mode, launch, monitor);
	}

	/**
	 * Use CRTGdbDebugServicesFactory that support more services
	 */
	@Override
	protected IDsfDebugServicesFactory newServiceFactory(String version) {
		// The base delegate calls this with the detected GDB version, which the factory uses to
		// choose the processes service.
		return new CRTGdbDebugServicesFactory(version);
	}
	
	
	
	
	
	
}
