// Stand-in for Eclipse CDT's org.eclipse.cdt.core.model.ICProject (a C/C++ project of the CDT
// model), with only the member this project calls.
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject {

	/** The workspace project. */
	IProject getProject();
}
