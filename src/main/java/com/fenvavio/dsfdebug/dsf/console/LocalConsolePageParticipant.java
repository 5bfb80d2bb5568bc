/*
 * Adds a save button to the output group of the toolbar of each console page it joins, but only
 * for a MessageConsole; other consoles get nothing. The other lifecycle callbacks do nothing.
 */
package com.fenvavio.dsfdebug.dsf.console;

import com.fenvavio.debugcommon.utils.LocalConsoleSaveAction;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.part.IPageBookViewPage;

public class LocalConsolePageParticipant implements IConsolePageParticipant {

	/**
	 * Returning null means this participant offers no adapter of any type.
	 */
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	public void init(IPageBookViewPage page, IConsole console) {
		if (console instanceof MessageConsole) {
			MessageConsole msgConsole = (MessageConsole) console;
			// Add a save action to the console's toolbar
			final IToolBarManager toolBarManager = page.getSite().getActionBars()
					.getToolBarManager();
			LocalConsoleSaveAction saveConsole = new LocalConsoleSaveAction(msgConsole);
			toolBarManager.appendToGroup(IConsoleConstants.OUTPUT_GROUP, saveConsole);
		}
		
	}

	public void dispose() {
	}

	public void activated() {
	}

	public void deactivated() {
	}

}
