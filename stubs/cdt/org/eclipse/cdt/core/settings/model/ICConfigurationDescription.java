// Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.ICConfigurationDescription: a build configuration of a project.
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {

	String getName();

	ICProjectDescription getProjectDescription();
}
