// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IDisassemblyPart: a part that shows disassembly (no such part exists here).
package org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional;

import org.eclipse.ui.IWorkbenchPart;

public interface IDisassemblyPart extends IWorkbenchPart {
}
