// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.IRegisters: the registers service (here only its type).
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.service.IDsfService;

public interface IRegisters extends IDsfService {
}
