/*
 * An Eclipse action that asks the user for a path in a save dialog and then writes the console's
 * whole document text there. The run method handles the dialog, and the save method does the
 * writing, so other code can also call save directly with a path.
 */
package com.fenvavio.debugcommon.utils;

import com.fenvavio.utils.general.Reporter;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsole;

/**
 * Saves the text of a message console to a file that the user chooses.
 */
public class LocalConsoleSaveAction extends Action {

	private final MessageConsole console;

	public LocalConsoleSaveAction(MessageConsole console) {
		super("Save console to file"); //$NON-NLS-1$
		this.console = console;
		setToolTipText(getText());
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVEAS_EDIT));
	}

	@Override
	public void run() {
		FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
		// Each run of characters other than word characters, dots and hyphens becomes a single
		// underscore, so a console named "Debug: main" suggests "Debug_main.txt".
		dialog.setFileName(console.getName().replaceAll("[^\\w.-]+", "_") + ".txt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dialog.setOverwrite(true);
		String file = dialog.open();
		// A null path means the dialog was cancelled, and then nothing is written.
		if (file != null) {
			save(file);
		}
	}

	/** Writes the console's text to the file. */
	public void save(String file) {
		try {
			// The text is written in the platform's default charset. Any failure, such as an
			// unwritable path, goes to Reporter.log and is not rethrown, so the caller gets no
			// error.
			Files.writeString(Paths.get(file), console.getDocument().get(), Charset.defaultCharset());
		} catch (Exception e) {
			Reporter.log(e);
		}
	}
}
