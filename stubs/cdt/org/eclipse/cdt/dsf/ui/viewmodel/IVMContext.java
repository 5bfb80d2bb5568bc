// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.IVMContext: an element of a view model, made by a node.
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.core.runtime.IAdaptable;

public interface IVMContext extends IAdaptable {

	IVMNode getVMNode();
}
