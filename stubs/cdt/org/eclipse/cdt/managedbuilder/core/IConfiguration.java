// Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.IConfiguration: a managed build configuration.
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IConfiguration {

	String getName();

	/** The project the configuration belongs to. */
	IResource getOwner();
}
