// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext: a view model element that wraps a data model context.
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMContext;

public interface IDMVMContext extends IVMContext {

	IDMContext getDMContext();
}
