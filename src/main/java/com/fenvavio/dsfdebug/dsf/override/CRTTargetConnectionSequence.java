/*
 * Runs the steps that connect a GDB session to a debug target, driven by the startup script held
 * by TargetDiscoveryService. getExecutionOrder builds the step list: a base step that looks up
 * session services, one step per init-script line, then fixed steps for capabilities, breakpoint
 * limit, semihosting, register names, the deferred download, an end-of-connection event and
 * cleanup. internalCommonStep sends each init-script line to a target connect, a deferred load, a
 * reserved-area query, a skip, or a console command queued through IGDBControl. Steps share state
 * through fields, so they must run in the listed order.
 */
package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfInfoAddressInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.RegisterNameMapping;
import com.fenvavio.dsfdebug.dsf.commands.info.StubMonCapabilitiesInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubMonSemihostInfo;
import com.fenvavio.dsfdebug.dsf.services.ICRTDebugEventInfo;
import com.fenvavio.dsfdebug.dsf.services.StubDataService;
import com.fenvavio.dsfdebug.dsf.services.StubMsgServerService;
import com.fenvavio.dsfdebug.dsf.services.StubSwvService;
import com.fenvavio.dsfdebug.dsf.services.TargetDiscoveryService;
import com.fenvavio.utils.general.KeyValuePair;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataEvaluateExpressionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MITargetDownloadInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;

public class CRTTargetConnectionSequence extends CRTReflectionSequence {
	/**
	 * Plugin id put on every error Status this sequence creates.
	 */
	private static final String GdbPluginID = "org.eclipse.cdt.dsf.gdb";

	private IGDBBackend fGDBBackend;
	private IGDBControl fCommandControl;
	private CRTCommandFactory fCommandFactory;
	private IMIProcesses fProcService;
	private DsfServicesTracker fTracker;
	private StubMsgServerService fStubMsgServerService;
	private StubSwvService fStubSwvService;
	private TargetDiscoveryService fTargetDiscoveryService;
	private StubDataService fStubDataService;
	/**
	 * Index of the next init-script line to run. It is reset to 0 when the order is built and
	 * advanced by each init step, so the Nth init step runs line N.
	 */
	private int initScriptCounter = 0;
	private final IDMContext fContext;
	/**
	 * Set by stepGetSemihostingState and sent to the stub by stepInitSemihosting, which runs right
	 * after it.
	 */
	private boolean fEnableSemihosting = false;
	private IMIContainerDMContext fContainerCtx;
	/**
	 * Set when an init-script line is a load command; the download itself happens later, in
	 * stepTargetDownload.
	 */
	private boolean fTargetDownloadRequested = false;

	/**
	 * Runs first so that later steps find the services and command factory they dereference.
	 */
	String[] preScriptSteps = { "stepCRTInitializeBaseSequence" };
	/**
	 * These run after all init-script lines, in this order. stepInitSemihosting needs the flag set
	 * by stepGetSemihostingState, and stepCleanupSequence must stay last because it nulls the
	 * services the other steps use.
	 */
	String[] postScriptSteps = { "stepInternalCapabilities", "stepHardwareBreakpointLimit", "stepGetSemihostingState", "stepInitSemihosting", "stepGetRegisterNames",
			"stepTargetDownload", "stepEndOfConnectionSequence", "stepCleanupSequence" };
	private Map<String, Object> attributes;

	public void dispose() {
		fTracker.dispose();
	}

	protected IMIContainerDMContext getContainerContext() {
		return fContainerCtx;
	}
	
	@Override
	protected String[] getExecutionOrder(String group) {
		// Only the top-level group has steps; any other group yields null.
		if(GROUP_TOP_LEVEL.equals(group)) {
			CRTDebugScript startupScript = fTargetDiscoveryService.getStartupScript();
			List<String> orderList = new ArrayList<>(Arrays.asList(preScriptSteps));
			initScriptCounter = 0;
			String[] initScript = startupScript.getInitScript();
			String initSteps[] = new String[initScript.length];
			for(int i=0; i< initSteps.length; i++) {
				// Example: a three-line init script whose second line is a load gives
				// stepInitScript, stepInitScriptWithProgress, stepInitScript; each step still
				// picks its line through initScriptCounter.
				if(CRTDebugScript.isCommandLoad(initScript[i])) {
					initSteps[i] = "stepInitScriptWithProgress";
				}
				else {
					initSteps[i] = "stepInitScript";
				}
			}
			orderList.addAll(Arrays.asList(initSteps));
			orderList.addAll(Arrays.asList(postScriptSteps));
			String[] runScript = startupScript.getRunScript();
			// The run script is scanned only to choose between run and continue, and each matching
			// line overwrites the choice, so the last one wins. Ports are passed as 0 because only
			// the command kind matters here.
			for(String element : runScript) {
				String cmd = startupScript.processCommand(element,0,0,0);
				if(CRTDebugScript.isCommandRun(cmd)) {
					fTargetDiscoveryService.setUseContinue(false);
				}
				else if(CRTDebugScript.isCommandContinue(cmd)) {
					fTargetDiscoveryService.setUseContinue(true);
				}
			}
			return orderList.toArray(new String[orderList.size()]);
		}
		return null;
	}

	public CRTTargetConnectionSequence(DsfExecutor executor, IDMContext dmc, Map<String, Object> attributes, DataRequestMonitor<IDMContext> rm) {
		super(executor, rm);
		fContext = dmc;
		// The tracker is tied to the session of the given context; stepCleanupSequence and dispose
		// release it.
		fTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fContext.getSessionId());
		// Looked up here rather than in stepCRTInitializeBaseSequence because getExecutionOrder
		// reads the startup script before any step runs.
		fTargetDiscoveryService = fTracker.getService(TargetDiscoveryService.class);
		fStubDataService = fTracker.getService(StubDataService.class);
		this.attributes = attributes;
	}

	/**
	 * Returns -1 when no stub message service is held, either before the base step or after
	 * cleanup.
	 */
	private int getStubMsgPort() {
		if (fStubMsgServerService != null) {
			return fStubMsgServerService.getStubMsgServerPort();
		}
		return -1;
	}

	private int getStubSwvPort() {
		if (fStubSwvService != null) {
			return fStubSwvService.getStubSwvPort();
		}
		return -1;
	}

	@Execute
	public void stepHardwareBreakpointLimit(final RequestMonitor requestMonitor) {
		// The limit comes from the discovered target: for example, 6 gives "set remote
		// hardware-breakpoint-limit 6", which is sent as a console command.
		String cmd = String.format("set remote hardware-breakpoint-limit %d", fTargetDiscoveryService.getNumHardwareBreakpoints());
		queueGenericCommand(requestMonitor, cmd, "Set Hardware Breakpoint Limit");
	}

	@Execute
	public void stepInternalCapabilities(final RequestMonitor requestMonitor) {
		// Stores the stub monitor capabilities on the SWV service only when that service exists. A
		// failure reaches requestMonitor through DataRequestMonitor's default handling and fails
		// the sequence.
		fCommandControl.queueCommand(
				fCommandFactory.createStubMonCapabilities(fCommandControl.getContext()),
				new DataRequestMonitor<StubMonCapabilitiesInfo>(ImmediateExecutor.getInstance(), requestMonitor) {
					@Override
					protected void handleSuccess() {
						if (fStubSwvService != null) fStubSwvService.setCapabilities(getData());
						super.handleSuccess();
					}
				});
	}

	/**
	 * Each branch completes requestMonitor once, either directly or through a queued command's
	 * monitor. Exceptions, including a failed connect, become an error status on the step.
	 */
	private void internalCommonStep(RequestMonitor requestMonitor, String command, IProgressMonitor progressMonitor, int stepNumber, int totalSteps) {
		try {
			// Remote-target lines are not sent as written; internalTargetSelect builds the real
			// target select command from the stub starter.
			if(CRTDebugScript.isCommandTargetRemote(command)) {
				internalTargetSelect(requestMonitor);
			}
			else {
				// The stub, SWV and telnet ports are substituted into the line before it is
				// classified; any port that is not available goes in as -1.
				String cmd = fTargetDiscoveryService.getStartupScript().processCommand(command, getStubMsgPort(), getStubSwvPort(),getTelnetPort());
				if(CRTDebugScript.isCommandLoad(cmd)) {
					// A load is only recorded here and is run later, in stepTargetDownload.
					internalTargetDownload(requestMonitor, cmd, progressMonitor);
				}
				else if(CRTDebugScript.isCommandDebugReserved(cmd)) {
					internalDebugReserved(requestMonitor,cmd);
				}
				else if(CRTDebugScript.isCommandRun(cmd)) {
					requestMonitor.done();
				}
				else if(CRTDebugScript.isCommandContinue(command)) {

					requestMonitor.done();
				}
				else if(cmd.trim().isEmpty()) {
					requestMonitor.done();
				}
				else if(cmd.trim().startsWith("#")) {

					requestMonitor.done();
				}
				else {
					internalGenericCommand(requestMonitor, cmd, stepNumber, totalSteps);
				}
			}
		}
		catch(Exception e) {
			setStatus(requestMonitor, e.getMessage(), e);
			requestMonitor.done();
		}
	}

	private int getTelnetPort() {
		// Absent: -1, no telnet.
		Object port = attributes.get("key.telnet.port");
		return (port != null) ? (int) port : -1;
	}

	/**
	 * Asks GDB for the address of the reserved-area symbol. When a non-empty address comes back,
	 * it is stored in the startup script under internal.crt_debug_reserved; otherwise the step
	 * completes without storing anything.
	 */
	private void internalDebugReserved(final RequestMonitor requestMonitor, String command) throws Exception {
		Reporter.statusMessage("Configure debug reserved area", false);
		fCommandControl.queueCommand(
				fCommandFactory.createCLIDsfAddressInfo(fCommandControl.getContext(), CRTDebugScript.CRT_DEBUG_RESERVED_SYMBOL),
				new DataRequestMonitor<CLIDsfInfoAddressInfo>(ImmediateExecutor.getInstance(),requestMonitor) {
					@Override
					protected void handleSuccess() {
						String address = getData().getAddress();
						if(address!=null && !address.isEmpty()) {
							fTargetDiscoveryService.getStartupScript().setScriptValue("internal.crt_debug_reserved", address);
						}
						requestMonitor.done();
					}
				});
	}

	private void internalGenericCommand(RequestMonitor requestMonitor, String command, int stepNumber, int totalSteps) throws Exception {
		if(totalSteps==0) totalSteps=0;
		String msg = String.format("Connection sequence: %d%%", stepNumber * 100 / totalSteps);
		queueGenericCommand(requestMonitor, command, msg);
	}

	private void queueGenericCommand(final RequestMonitor requestMonitor, String command, String msg) {
		Reporter.statusMessage(msg, false);
		// Captured stub output is cleared before each command.
		fStubMsgServerService.getStubOutputWrapper().reset();
		// Wrapped in interpreter-exec console so that script lines run as GDB CLI commands. A
		// failure is passed to requestMonitor by DataRequestMonitor's default handling.
		fCommandControl.queueCommand(
				fCommandFactory.createMIInterpreterExec(fCommandControl.getContext(), "console", command),
				new DataRequestMonitor<MIInfo>(ImmediateExecutor.getInstance(), requestMonitor) {
					@Override
					protected void handleSuccess() {
						try {
							requestMonitor.done();
						}
						catch (Exception e) {
							Activator.getDefault().reportException(e);
						}
					}
				});
	}

	/**
	 * Only sets the flag, so any number of load lines lead to at most one download.
	 */
	private void internalTargetDownload(RequestMonitor requestMonitor, String command, IProgressMonitor progressMonitor) throws Exception {
		this.fTargetDownloadRequested = true;
		requestMonitor.done();
	}

	@Execute
	public void stepTargetDownload(RequestMonitor rm) {
		internalTargetDownloadHandler(rm,new NullProgressMonitor());
	}

	private void internalTargetDownloadHandler(final RequestMonitor requestMonitor, IProgressMonitor progressMonitor) {
		// If no init-script line was a load, no download is done.
		if(!fTargetDownloadRequested) {
			requestMonitor.done();
			return;
		}
		Reporter.statusMessage("Starting download", false);
		// The stub message console is shown so that download output is visible.
		fStubMsgServerService.showStubMsgConsole();
		fCommandControl.queueCommand(
				fCommandFactory.createMITargetDownload(fCommandControl.getContext()),
				new DataRequestMonitor<MITargetDownloadInfo>(ImmediateExecutor.getInstance(),requestMonitor) {
					@Override
					protected void handleSuccess() {
						// The result is reported only as status text, and the step completes
						// whatever error message the info carries.
						MITargetDownloadInfo info = getData();
						String msg = String.format("TargetDownload: size=%d, address=%s, msg=%s, rate=%d",
								info.getLoadSize(),
								info.getAddress(),
								info.getErrorMsg(),
								info.getTransferRate());
						Reporter.statusMessage(msg, false);
						requestMonitor.done();
					}
				});
	}

	private void internalTargetSelect(final RequestMonitor requestMonitor) throws Exception {
		Reporter.statusMessage("Connect to target", false);
		
		// Connection details come from the startup script and the launch script utils, with the
		// target configuration looked up by project name.
		boolean useJtag = fTargetDiscoveryService.getStartupScript().isJtagEnabled();

		boolean hasConnectScript = fTargetDiscoveryService.getLaunchScriptUtils().hasConnectScript();
		String wirespeed = fTargetDiscoveryService.getLaunchScriptUtils().getWireSpeed();
		boolean isAttach = fTargetDiscoveryService.getLaunchScriptUtils().isAttachOnly();
		TargetConfig targetConfig = TargetConfig.findTargetConfig(fTargetDiscoveryService.getLaunchScriptUtils().getProjectName());
		ConnectionDetails details = new ConnectionDetails(useJtag, hasConnectScript, wirespeed, isAttach, targetConfig,  fTargetDiscoveryService.getLaunchScriptUtils());
		IStatus status = fTargetDiscoveryService.connect(details);
		
		// Only ERROR severity stops the connection, and warnings go on. internalCommonStep turns
		// the thrown exception into the step's error status.
		if(status.getSeverity()==IStatus.ERROR) {
			throw new Exception(status.getMessage());
		}
		// The stub starter command gets the same port substitution as script lines before it is
		// sent as target select.
		String command = fTargetDiscoveryService.getStartupScript().processCommand(fTargetDiscoveryService.getStartupScript().getStubStarterCommand(), getStubMsgPort(), getStubSwvPort(),getTelnetPort());
		fCommandControl.queueCommand(
				fCommandFactory.createMITargetSelect(fCommandControl.getContext(), CRTDebugScript.fixStubStarter(command)),
				new DataRequestMonitor<MIInfo>(ImmediateExecutor.getInstance(), requestMonitor) {
					@Override
					protected void handleSuccess() {
						requestMonitor.done();
					}
				});
	}

	protected void setContainerContext(IMIContainerDMContext ctx) {
		fContainerCtx = ctx;
	}

	private void setStatus(RequestMonitor requestMonitor, String msg, Exception e) {
		requestMonitor.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, msg, e));
	}

	@Execute
	public void stepCRTInitializeBaseSequence(RequestMonitor rm) {
		// If any required service is missing, the step ends with an error status and fails the
		// sequence before any command is sent.
		fGDBBackend = fTracker.getService(IGDBBackend.class);
		if (fGDBBackend == null) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Cannot obtain GDBBackend service", null));
			rm.done();
			return;
		}

		fCommandControl = fTracker.getService(IGDBControl.class);
		if (fCommandControl == null) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Cannot obtain control service", null));
			rm.done();
			return;
		}

		CommandFactory cf = fCommandControl.getCommandFactory();
		if(cf instanceof CRTCommandFactory) {
			fCommandFactory = (CRTCommandFactory)cf;
		}
		else {
			rm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Cannot obtain correct command factory", null));
			rm.done();
			return;
		}
		
		fProcService = fTracker.getService(IMIProcesses.class);
		if (fProcService == null) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Cannot obtain process service", null));
			rm.done();
			return;
		}
		fStubMsgServerService = fTracker.getService(StubMsgServerService.class);
		if (fStubMsgServerService == null) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Cannot obtain stub message service", null));
			rm.done();
			return;
		}
		// The SWV service is optional: stepInternalCapabilities checks it for null, and
		// getStubSwvPort falls back to -1.
		fStubSwvService = fTracker.getService(StubSwvService.class);
		// Container context later used by stepGetRegisterNames.
		setContainerContext(fProcService.createContainerContextFromGroupId(fCommandControl.getContext(), ""));
		rm.done();
	}

	@Execute
	public void stepGetRegisterNames(RequestMonitor requestMonitor) {
		// The step completes when StubDataService delivers the register list; the list itself is
		// not read here.
		fStubDataService.getRegisterList(getContainerContext(), new DataRequestMonitor<RegisterNameMapping[]>(getExecutor(), requestMonitor));
	}

	@Execute
	public void stepInitScript(RequestMonitor requestMonitor) {
		stepInitScriptWithProgress(requestMonitor,  new NullProgressMonitor());
	}
	@Execute
	public void stepInitScriptWithProgress(RequestMonitor requestMonitor, IProgressMonitor progressMonitor) {
		String script[] = fTargetDiscoveryService.getStartupScript().getInitScript();
		// A step beyond the last script line fails with an internal error instead of indexing past
		// the array.
		if (initScriptCounter < script.length) {
			internalCommonStep(requestMonitor, script[initScriptCounter], progressMonitor, initScriptCounter, script.length);
		}
		else {
			setStatus(requestMonitor, "Internal error:", new Exception("Script counter exceeds script length"));
			requestMonitor.done();
		}
		// Advanced even on error, so the counter keeps pace with the steps that have run.
		initScriptCounter++;
	}

	private static enum SemihostingTristate { YES, NO, AUTO };

	/**
	 * The global override wins. Otherwise the script variable internal.semihost decides: "auto" in
	 * any case gives AUTO, "on" gives YES, and any other value or no variable gives NO.
	 */
	private SemihostingTristate getSemiHosting() {
		SemihostingTristate enableSemihost = SemihostingTristate.NO;
		if(CRTDebugUtils.getOverrideSemihosting()) {
			enableSemihost = CRTDebugUtils.getSemihostingState()? SemihostingTristate.YES: SemihostingTristate.NO;
		}
		else {
			KeyValuePair semihost = fTargetDiscoveryService.getStartupScript().findVariable("internal.semihost");
			if(semihost!=null) {
				String val = semihost.getValue();
				if("auto".equalsIgnoreCase(val)) {
					enableSemihost = SemihostingTristate.AUTO;
				}
				else {
					enableSemihost = "on".equalsIgnoreCase(val)? SemihostingTristate.YES : SemihostingTristate.NO;
				}
			}
		}
		return enableSemihost;
	}

	/** In AUTO mode semihosting is enabled if the Redlib or the Newlib semihosting symbol can be evaluated. */
	@Execute
	public void stepGetSemihostingState(RequestMonitor rm) {
		switch (getSemiHosting()) {
		case YES:
			fEnableSemihosting = true;
			rm.done();
			break;
		case NO:
			fEnableSemihosting = false;
			rm.done();
			break;
		// If neither symbol can be evaluated, semihosting is only disabled; rm completes without
		// an error status, so the sequence goes on.
		case AUTO:
			fCommandControl.queueCommand(
				fCommandFactory.createMIDataEvaluateExpression(fCommandControl.getContext(), REDLIB_SEMIHOSTING_SYMBOL),
				new DataRequestMonitor<MIDataEvaluateExpressionInfo>(getExecutor(), rm) {
					@Override
					protected void handleSuccess() {
						fEnableSemihosting = true;
						rm.done();
					}
					@Override
					protected void handleFailure() {
						fCommandControl.queueCommand(
								fCommandFactory.createMIDataEvaluateExpression(fCommandControl.getContext(), NEWLIB_AND_NANO_SEMIHOSTING_SYMBOL),
						new DataRequestMonitor<MIDataEvaluateExpressionInfo>(getExecutor(), rm) {
							@Override
							protected void handleSuccess() {
								fEnableSemihosting = true;
								rm.done();
							}
							@Override
							protected void handleFailure() {
								fEnableSemihosting = false;
								rm.done();
							}
						});
					}
				});
			break;

		}
	}

	public static final String REDLIB_SEMIHOSTING_SYMBOL = "__CR_SEMIHOST";
	public static final String NEWLIB_AND_NANO_SEMIHOSTING_SYMBOL = "fclose";

	@Execute
	public void stepInitSemihosting(RequestMonitor rm) {
		// The status text reads "Semihosting enabled" or "Semihosting disabled".
		Reporter.statusMessage(String.format("Semihosting %sabled", fEnableSemihosting ? "en" : "dis"), false);
		// Sends the semihosting flag to the stub monitor.
		fCommandControl.queueCommand(
				fCommandFactory.createStubMonSemihost(fCommandControl.getContext(), fEnableSemihosting),
				new DataRequestMonitor<StubMonSemihostInfo>(getExecutor(), rm) {
					@Override
					protected void handleSuccess() {
						rm.done();
					}
				});
	}

	@Execute
	public void stepRemoteConnection(RequestMonitor rm) {
		// Completes at once without sending a command.
		rm.done();
	}

	@Execute
	public void stepEndOfConnectionSequence(RequestMonitor rm) {
		fireEndOfConnectionSequenceDebugEvent();
		rm.done();
	}

	private void fireEndOfConnectionSequenceDebugEvent() {
		// Listeners match the event to a session through the session id of the ICRTDebugEventInfo
		// source.
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(new ICRTDebugEventInfo() {
			@Override
			public String getEventSessionId() {
				return fContext.getSessionId();
			};
		}, DebugEvent.MODEL_SPECIFIC, 262144) });
	}

	@Execute
	public void stepCleanupSequence(RequestMonitor rm) {
		// Releases the tracker and drops the service references, so any step placed after this one
		// would meet null services.
		if (fTracker != null) {
			fTracker.dispose();
		}
		fTracker = null;
		fProcService = null;
		fStubMsgServerService = null;
		fStubSwvService = null;
		fTargetDiscoveryService = null;
		fStubDataService = null;
	
		rm.done();
	}
}
