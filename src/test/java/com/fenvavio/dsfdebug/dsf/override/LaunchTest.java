/*
 * Launches the sample firmware configuration through CRTGdbLaunchDelegate and holds the helpers
 * that the other test classes reuse. These cover launching and terminating, polling with a 30
 * second limit, running a DSF request on the session executor and waiting for it, looking up
 * services, evaluating expressions and waiting to be suspended at main. launch reads the static
 * config field, so each class assigns it first. The class's own tests cover the stop at main with
 * the settings' GDB init file, restart, a contributed service, the stub command line, the GDB
 * version in a path with a space, and a refused pre-launch check.
 */
package com.fenvavio.dsfdebug.dsf.override;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataEvaluateExpressionInfo;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

import com.fenvavio.debugcommon.utils.LaunchScriptUtils;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.TestWorkbench;
import com.fenvavio.dsfdebug.dsf.services.ICRTDsfService;
import com.fenvavio.dsfdebug.dsf.services.ICRTServiceFactory;
import com.fenvavio.dsfdebug.example.SampleLaunch;

/**
 * Debug sessions of the sample firmware in the example's workbench. The launches begin behind the
 * licence check: getLaunch, then the delegate's launch (needs a display and gdb-multiarch; the probe stand-in is on
 * the PATH).
 */
@SuppressWarnings("restriction")
public class LaunchTest {

	/**
	 * launch reads this field on every call. This class's openWorkbench and the other test classes
	 * each assign a fresh SampleLaunch configuration to it before launching.
	 */
	public static ILaunchConfiguration config;

	/** A contributed service: it registers itself when initialised, a moment after it is asked to. */
	public static class ContributedService extends AbstractDsfService implements ICRTDsfService {
		ContributedService(DsfSession session) {
			super(session);
		}

		@Override
		protected BundleContext getBundleContext() {
			return Activator.getDefault().getBundle().getBundleContext();
		}

		@Override
		public void initialize(RequestMonitor rm) {
			// After the base initialisation succeeds, register and rm.done run 500 ms later on the
			// session executor. Until then the caller has not been told the service is ready, and
			// the service is not in the OSGi registry. If the base initialisation fails, the
			// wrapping monitor passes its status on to rm and nothing is registered.
			super.initialize(new ImmediateRequestMonitor(rm) {
				@Override
				protected void handleSuccess() {
					getExecutor().schedule(() -> {
						register(new String[] { ContributedService.class.getName() }, new Hashtable<String, String>());
						rm.done();
					}, 500, TimeUnit.MILLISECONDS);
				}
			});
		}

		@Override
		public void shutdown(RequestMonitor rm) {
			// Unregistering before the base shutdown removes the OSGi registration made in
			// initialize.
			unregister();
			super.shutdown(rm);
		}
	}

	/**
	 * contributedServiceStartsWithTheSession names this factory by class in the extension it
	 * contributes. createService ignores args and makes a new service for each session it is
	 * given.
	 */
	public static class ContributedServiceFactory implements ICRTServiceFactory {
		@Override
		public ICRTDsfService createService(DsfSession session, Object... args) {
			return new ContributedService(session);
		}
	}

	@BeforeAll
	static void openWorkbench() throws Exception {
		TestWorkbench.start();
		// the GDB command file that a new configuration gets from the settings
		Path gdbinit = Files.writeString(Path.of("target", "test.gdbinit").toAbsolutePath(), "set $crt_init = 7\n");
		// The preference must be set before SampleLaunch.create, because launchStopsAtMain expects
		// the new configuration to run this file, seen as $crt_init being 7.
		InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).put("debuggerInit", gdbinit.toString());
		config = SampleLaunch.create();
	}

	@AfterAll
	static void closeWorkbench() throws Exception {
		TestWorkbench.stop();
	}

	/**
	 * Adds the launch to the launch manager before running the delegate's launch on it, and
	 * returns as soon as that call returns. The target may still be starting at that point, which
	 * is why callers follow up with waitSuspendedAtMain.
	 */
	public static GdbLaunch launch() throws Exception {
		CRTGdbLaunchDelegate delegate = new CRTGdbLaunchDelegate();
		GdbLaunch launch = (GdbLaunch) delegate.getLaunch(config, "debug");
		DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
		delegate.launch(config, "debug", launch, new NullProgressMonitor());
		return launch;
	}

	/** Terminates the launch; GDB and the stub it started end with it. */
	public static void terminate(GdbLaunch launch) throws Exception {
		launch.terminate();
		// Waits up to 30 seconds until no descendant process of the test JVM is alive. This covers
		// every child process the JVM started, not only the ones belonging to this launch.
		waitFor(() -> ProcessHandle.current().descendants().noneMatch(ProcessHandle::isAlive));
	}

	/**
	 * Polls every 200 ms until the condition returns true, for at most 30 seconds after the first
	 * call. A throwing condition is retried until the deadline and then its own exception is
	 * rethrown, while one that keeps returning false fails the assertion with timed out. For
	 * example, an exception at 30.1 s is rethrown as it is, but false at that moment ends in an
	 * AssertionFailedError.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		while (true) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(200);
		}
	}

	/**
	 * The Query runs execute on the session executor, where DSF services must be called, and get
	 * blocks this thread for up to 30 seconds. A failed request makes get throw
	 * ExecutionException, and a request that never completes ends in TimeoutException.
	 */
	public static <V> V run(GdbLaunch launch, Consumer<DataRequestMonitor<V>> request) throws Exception {
		Query<V> query = new Query<V>() {
			@Override
			protected void execute(DataRequestMonitor<V> rm) {
				request.accept(rm);
			}
		};
		launch.getSession().getExecutor().execute(query);
		return query.get(30, TimeUnit.SECONDS);
	}

	public static <V> V service(GdbLaunch launch, Class<V> type) {
		// A tracker is made for each call and disposed straight after the lookup, so every call
		// looks the service up afresh from the session's registrations.
		DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), launch.getSession().getId());
		V service = tracker.getService(type);
		tracker.dispose();
		return service;
	}

	public static String evaluate(GdbLaunch launch, String expression) throws Exception {
		IGDBControl control = service(launch, IGDBControl.class);
		// Sends -data-evaluate-expression through the control and returns GDB's value text. For
		// example, when stopped at main, $pc gives text ending in 0x1c <main>.
		MIDataEvaluateExpressionInfo info = run(launch,
				rm -> control.queueCommand(control.getCommandFactory().createMIDataEvaluateExpression(control.getContext(), expression), rm));
		return info.getValue();
	}

	public static IContainerDMContext container(GdbLaunch launch) {
		// Builds the context locally for thread group i1, GDB's first inferior, without sending
		// anything to GDB.
		return service(launch, IMIProcesses.class).createContainerContextFromGroupId(service(launch, IGDBControl.class).getContext(), "i1");
	}

	public static void waitSuspendedAtMain(GdbLaunch launch) throws Exception {
		IRunControl runControl = service(launch, IRunControl.class);
		// isSuspended is read on the executor by completing rm directly. Because &&
		// short-circuits, $pc is only evaluated when the container is suspended, and both
		// conditions must hold in the same poll.
		waitFor(() -> LaunchTest.<Boolean>run(launch, rm -> rm.done(runControl.isSuspended(container(launch)))) && evaluate(launch, "$pc").endsWith("0x1c <main>"));
	}

	/**
	 * Returns the document text of the first console with exactly this name, or an empty string if
	 * none exists yet, so waitFor conditions can be polled before the console appears.
	 */
	static String console(String name) {
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (console.getName().equals(name)) {
				return ((TextConsole) console).getDocument().get();
			}
		}
		return "";
	}

	@Test
	void launchStopsAtMain() throws Exception {
		GdbLaunch launch = launch();
		try {
			waitSuspendedAtMain(launch);
			// the GDB command file of the settings has run
			assertEquals("7", evaluate(launch, "$crt_init"));
			// the stub's messages: it runs, and it has reached the SWV server
			waitFor(() -> console("firmware Debug messages").contains("Connected: probe stand-in, chip FV1000")
					&& console("firmware Debug messages").contains("SWV connected on port"));
		} finally {
			terminate(launch);
		}
	}

	@Test
	void restartRunsFromResetToMain() throws Exception {
		GdbLaunch launch = launch();
		try {
			waitSuspendedAtMain(launch);
			// r0 is set to a non-zero value so that reading 0 after the restart shows the register
			// was reset rather than kept.
			evaluate(launch, "$r0 = 0x1234");
			IProcesses processes = service(launch, IProcesses.class);
			IContainerDMContext container = container(launch);
			assertTrue(LaunchTest.<Boolean>run(launch, rm -> processes.canRestart(container, rm)));
			Map<String, Object> attributes = config.getAttributes();
			// The configuration's attributes are passed to restart as its launch parameters.
			// Completing this request does not mean the target has stopped at main, so
			// waitSuspendedAtMain polls again.
			LaunchTest.<IContainerDMContext>run(launch, rm -> processes.restart(container, attributes, rm));
			waitSuspendedAtMain(launch);
			// -exec-run: the stub has reset the core
			assertEquals("0", evaluate(launch, "$r0"));
		} finally {
			terminate(launch);
		}
	}

	@Test
	void contributedServiceStartsWithTheSession() throws Exception {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// The plugin.xml fragment names ContributedServiceFactory as the dsfservice of the
		// services extension point. Passing false with the registry's temporary token adds the
		// fragment for this runtime only, and addContribution returns false if the registry
		// refuses it.
		String contribution = "<plugin><extension point=\"com.fenvavio.dsfdebug.services\"><service id=\"test\" dsfservice=\""
				+ ContributedServiceFactory.class.getName() + "\"/></extension></plugin>";
		assertTrue(registry.addContribution(new ByteArrayInputStream(contribution.getBytes(StandardCharsets.UTF_8)),
				ContributorFactoryOSGi.createContributor(Platform.getBundle(Activator.PLUGIN_ID)), false, null, null,
				((ExtensionRegistry) registry).getTemporaryUserToken()));
		GdbLaunch launch = launch();
		try {
			// initialised with the launch, before it completes
			assertNotNull(service(launch, ContributedService.class));
		} finally {
			terminate(launch);
		}
	}

	@Test
	void stubCommandLineHasPortsProbeAndTelnet() {
		// The configuration is read without launching anything. The last assertion shows that
		// processCommand needs this target discovery to give a stub command at all.
		LaunchScriptUtils scriptUtils = new LaunchScriptUtils(config, new NullProgressMonitor());
		CRTDebugScript script = new CRTDebugScript(scriptUtils);
		script.setEmulatorDiscovery(scriptUtils.getTargetDiscovery());
		// With ports 3025, 3026 and 4444, the message, SWV and telnet options are all appended.
		// With 0, -1 and -1, the next assertion shows all three left out, so a zero message port
		// and negative SWV and telnet ports each drop their option.
		assertEquals("target extended-remote | crt_emu_cm_redlink -msg-port=3025 -swv-port=3026 -pFV1000 -e1 -wire=swd --telnet 4444",
				script.processCommand(script.getStubStarterCommand(), 3025, 3026, 4444));
		assertEquals("target extended-remote | crt_emu_cm_redlink -pFV1000 -e1 -wire=swd",
				script.processCommand(script.getStubStarterCommand(), 0, -1, -1));
		// without a target discovery there is no stub command to give
		assertThrows(IllegalStateException.class,
				() -> new CRTDebugScript(scriptUtils).processCommand(script.getStubStarterCommand(), 3025, 3026, 4444));
	}

	@Test
	void gdbInADirectoryWithASpaceGivesItsVersion() throws Exception {
		// The space in the directory name is the case under test. Any earlier link is deleted
		// first so that createSymbolicLink does not fail with FileAlreadyExistsException.
		Path dir = Files.createDirectories(Path.of("target", "gdb dir").toAbsolutePath());
		Path gdb = dir.resolve("gdb");
		Files.deleteIfExists(gdb);
		Files.createSymbolicLink(gdb, Path.of("/usr/bin/gdb-multiarch"));
		ILaunchConfigurationWorkingCopy copy = config.getWorkingCopy();
		copy.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", gdb.toString());
		// The pattern only requires digits, a dot and digits at the start, so both 12.1 and
		// 13.2.90 match.
		assertTrue(new CRTGdbLaunchDelegate().getGDBVersion(copy).matches("\\d+\\.\\d+.*"));
	}

	@Test
	void theLicenceRefusesTheLaunch() throws Exception {
		CRTGdbLaunchDelegate delegate = new CRTGdbLaunchDelegate();
		// getLaunch alone creates the launch object. preLaunchCheck returning false refuses the
		// launch, and by then the launch object is already terminated.
		ILaunch launch = delegate.getLaunch(config, "debug");
		assertFalse(delegate.preLaunchCheck(config, "debug", new NullProgressMonitor()));
		assertTrue(launch.isTerminated());
	}
}
