// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.datamodel.IDMContext: a handle on an element of a DSF data model, with its parent contexts.
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.core.runtime.IAdaptable;

public interface IDMContext extends IAdaptable {

	String getSessionId();

	IDMContext[] getParents();
}
