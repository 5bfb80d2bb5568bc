package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A push button taking span columns. A click calls buttonPushed with the button's label.
 */
public abstract class GadgetPushButton extends GadgetData {

	public GadgetPushButton(String label, int span) {
		super(null, label, span, null);
	}

	/** The button was clicked; id is its label. */
	public abstract void buttonPushed(String id);

	@Override
	protected Control createControl(Composite parent) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		button.setLayoutData(gridData(parent, false));
		button.addListener(SWT.Selection, e -> buttonPushed(label));
		return button;
	}
}
