// Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.ICProjectDescription: the build settings of a project.
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

public interface ICProjectDescription {

	IProject getProject();
}
