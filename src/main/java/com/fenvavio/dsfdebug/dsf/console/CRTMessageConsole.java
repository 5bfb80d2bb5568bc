/*
 * A message console that, on its first setTerminated call, renames itself to the debug UI's
 * process-console label pattern applied to its current name. The rename runs later as a UI job;
 * repeated calls change nothing further.
 */
package com.fenvavio.dsfdebug.dsf.console;

import com.fenvavio.utils.general.SafeUIJob;

import java.text.MessageFormat;

import org.eclipse.debug.internal.ui.views.console.ConsoleMessages;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.MessageConsole;

public class CRTMessageConsole extends MessageConsole {
	
	private boolean terminated = false;

	public CRTMessageConsole(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
	}
	
	public void setTerminated() {
		if (!terminated) {
			final String term = MessageFormat.format(ConsoleMessages.ProcessConsole_0, new Object[] { getName() });
			SafeUIJob job = new SafeUIJob() {
				@Override
				public int doUIBit() {
					CRTMessageConsole.this.setName(term);
					return 0;
				}
			};
			job.schedule();
		}
		terminated = true;
	}
}
