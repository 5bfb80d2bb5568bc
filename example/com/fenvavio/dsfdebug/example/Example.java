package com.fenvavio.dsfdebug.example;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The host's part: starts the Eclipse Platform in-process with every bundle of the class path (the plug-in
 * included) and opens the workbench in the Debug perspective with the Debug, Console, Variables and Memory views.
 */
public final class Example {

	static final String DEBUG_PERSPECTIVE = "org.eclipse.debug.ui.DebugPerspective"; //$NON-NLS-1$
	static final String[] VIEWS = { "org.eclipse.debug.ui.DebugView", "org.eclipse.ui.console.ConsoleView", //$NON-NLS-1$ //$NON-NLS-2$
			"org.eclipse.debug.ui.VariableView", "org.eclipse.debug.ui.MemoryView" }; //$NON-NLS-1$ //$NON-NLS-2$

	/** With --launch, the sample project and its launch configuration are made and launched once the views show. */
	public static void main(String[] args) throws Exception {
		Consumer<IWorkbench> launch = Arrays.asList(args).contains("--launch") ? workbench -> launchSample() : null; //$NON-NLS-1$
		System.exit(openWorkbench(Path.of("target", "example-rt").toAbsolutePath(), launch)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Debugs the sample configuration as a user does (Run > Debug): the launch goes through the delegate's checks. */
	static void launchSample() {
		try {
			DebugUITools.launch(SampleLaunch.create(), ILaunchManager.DEBUG_MODE);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the platform in the given area and runs the workbench until it is closed. afterStartup, when given,
	 * runs in the UI thread once the views are shown.
	 */
	public static int openWorkbench(Path area, Consumer<IWorkbench> afterStartup) throws Exception {
		EclipseRuntime.start(area);
		// The workbench looks up the service that Equinox registers when it launches an application.
		FrameworkUtil.getBundle(PlatformUI.class).getBundleContext().registerService(IApplicationContext.class,
				new ApplicationContext(), new Hashtable<>(Map.of("eclipse.application.type", "main.thread"))); //$NON-NLS-1$ //$NON-NLS-2$
		Display display = PlatformUI.createDisplay();
		return PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return DEBUG_PERSPECTIVE;
			}

			@Override
			public void preStartup() {
				// Lazy activation does not fire for class-path bundles; the debug UI needs a workbench to start.
				try {
					Platform.getBundle("org.eclipse.debug.ui").start(Bundle.START_TRANSIENT); //$NON-NLS-1$
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
				return new WorkbenchWindowAdvisor(configurer) {
					@Override
					public void preWindowOpen() {
						configurer.setInitialSize(new Point(1280, 800));
						configurer.setTitle("MCU debugging example"); //$NON-NLS-1$
						configurer.setShowStatusLine(true);
					}
				};
			}

			@Override
			public void postStartup() {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					for (String view : VIEWS) {
						page.showView(view, null, IWorkbenchPage.VIEW_VISIBLE);
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				if (afterStartup != null) {
					afterStartup.accept(PlatformUI.getWorkbench());
				}
			}
		});
	}

	static final class ApplicationContext implements IApplicationContext {
		@Override public Map<String, Object> getArguments() { return Map.of(IApplicationContext.APPLICATION_ARGS, new String[0]); }
		@Override public void applicationRunning() { }
		@Override public String getBrandingApplication() { return null; }
		@Override public String getBrandingName() { return "MCU debugging example"; } //$NON-NLS-1$
		@Override public String getBrandingDescription() { return null; }
		@Override public String getBrandingId() { return null; }
		@Override public String getBrandingProperty(String key) { return null; }
		@Override public Bundle getBrandingBundle() { return null; }
		@Override public void setResult(Object result, IApplication application) { }
	}
}
