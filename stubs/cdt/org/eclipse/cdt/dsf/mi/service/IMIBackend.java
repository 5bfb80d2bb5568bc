// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.IMIBackend: the service that runs the MI debugger process.
package org.eclipse.cdt.dsf.mi.service;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.cdt.dsf.service.IDsfService;

public interface IMIBackend extends IDsfService {

	public enum State { NOT_INITIALIZED, STARTED, TERMINATED }

	State getState();

	/** The debugger's MI output. */
	InputStream getMIInputStream();

	/** The debugger's MI input. */
	OutputStream getMIOutputStream();

	InputStream getMIErrorStream();

	/** Kills the debugger. */
	void destroy();
}
