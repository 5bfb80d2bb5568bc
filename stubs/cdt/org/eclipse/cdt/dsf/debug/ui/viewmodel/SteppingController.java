// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.ui.viewmodel.SteppingController: the stepping of a session's views (here only its session).
package org.eclipse.cdt.dsf.debug.ui.viewmodel;

import org.eclipse.cdt.dsf.service.DsfSession;

public class SteppingController {

	private final DsfSession fSession;

	public SteppingController(DsfSession session) {
		fSession = session;
	}

	public DsfSession getSession() {
		return fSession;
	}

	public void dispose() {
	}
}
