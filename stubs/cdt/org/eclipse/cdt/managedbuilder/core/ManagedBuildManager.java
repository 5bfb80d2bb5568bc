// Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.ManagedBuildManager: the managed build settings of projects (here one configuration, "Default", per project).
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class ManagedBuildManager {

	/** The build settings of the resource's project, or null when it has no open project. */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		final IProject project = resource != null ? resource.getProject() : null;
		if (project == null || !project.isOpen())
			return null;
		final IConfiguration cfg = new IConfiguration() {
			@Override
			public String getName() {
				return "Default"; //$NON-NLS-1$
			}

			@Override
			public IResource getOwner() {
				return project;
			}
		};
		return () -> cfg;
	}

	public static ICConfigurationDescription getDescriptionForConfiguration(final IConfiguration cfg) {
		final ICProjectDescription projectDescription = () -> cfg.getOwner().getProject();
		return new ICConfigurationDescription() {
			@Override
			public String getName() {
				return cfg.getName();
			}

			@Override
			public ICProjectDescription getProjectDescription() {
				return projectDescription;
			}
		};
	}
}
