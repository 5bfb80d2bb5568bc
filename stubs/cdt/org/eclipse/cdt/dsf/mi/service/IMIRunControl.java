// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.IMIRunControl: the run control service of an MI debugger.
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

public interface IMIRunControl extends IRunControl {
}
