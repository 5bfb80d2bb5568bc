package com.fenvavio.utils.general;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * An ErrorDialog whose display mask is the lowest severity shown: IStatus.INFO shows INFO,
 * WARNING and ERROR statuses, IStatus.ERROR only errors. It can have its own buttons instead of
 * OK; open() then returns the index of the button pressed.
 */
public class CRTErrorDialog extends ErrorDialog {

	private String[] buttonLabels;

	public CRTErrorDialog(Shell parentShell, String dialogTitle, String message, IStatus status, int displayMask) {
		super(parentShell, dialogTitle, message, status, ~(displayMask - 1));
	}

	public void setButtonLabels(String[] labels) {
		buttonLabels = labels;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (buttonLabels == null) {
			super.createButtonsForButtonBar(parent);
			return;
		}
		for (int i = 0; i < buttonLabels.length; i++) {
			createButton(parent, i, buttonLabels[i], i == 0);
		}
		createDetailsButton(parent);
	}

	@Override
	protected void buttonPressed(int id) {
		if (buttonLabels != null && id >= 0 && id < buttonLabels.length) {
			setReturnCode(id);
			close();
		} else {
			super.buttonPressed(id);
		}
	}
}
