package com.fenvavio.dsfdebug.example;

import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

import com.fenvavio.dsfdebug.dsf.override.CRTGdbLaunchDelegate;

/**
 * The sample project (for the chip FV1000, with the firmware's source) and its launch configuration for the sample
 * firmware, made as a user makes them: the project names its chip, the plug-in's delegate fills in a new configuration,
 * the program is set.
 */
public final class SampleLaunch {

	public static final String PROJECT = "firmware"; //$NON-NLS-1$
	public static final String CHIP = "FV1000"; //$NON-NLS-1$
	public static final String TYPE = "com.fenvavio.dsfdebug.launchConfigurationType"; //$NON-NLS-1$
	/** Built by mvn test-compile. */
	public static final Path FIRMWARE = Path.of("target", "firmware", "firmware.elf").toAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** The firmware's source, linked into the project as firmware.s. */
	public static final Path SOURCE = Path.of("example", "firmware", "firmware.s").toAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** Makes the project, if need be, and a saved launch configuration "firmware" for it. */
	public static ILaunchConfiguration create() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFile source = project.getFile(SOURCE.getFileName().toString());
		if (!source.exists()) {
			source.createLink(IPath.fromPath(SOURCE), IResource.NONE, null);
		}
		IEclipsePreferences node = new ProjectScope(project).getNode("com.fenvavio.config"); //$NON-NLS-1$
		node.put("chip", CHIP); //$NON-NLS-1$
		node.flush();
		ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(TYPE)
				.newInstance(null, PROJECT);
		new CRTGdbLaunchDelegate().initialiseWorkingCopy(config, PROJECT);
		config.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", FIRMWARE.toString()); //$NON-NLS-1$
		return config.doSave();
	}
}
