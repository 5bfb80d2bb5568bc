/*
 * Makes one SWT button from the gadget's label and value and reads its selection back on OK; the
 * style() hook lets a subclass reuse everything with another button kind.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A check box on a whole row. Its value is "true" when checked, else "false".
 */
public class GadgetCheckbox extends GadgetData {

	/**
	 * Null until createControl runs, so getWidgetValue may only be called while the dialog's
	 * widgets exist.
	 */
	protected Button button;

	public GadgetCheckbox(String id, String label) {
		this(id, label, 0, null);
	}

	protected GadgetCheckbox(String id, String label, int span, String value) {
		super(id, label, span, value);
	}

	@Override
	public String getWidgetValue() {
		return String.valueOf(button.getSelection());
	}

	@Override
	protected Control createControl(Composite parent) {
		button = new Button(parent, style());
		button.setText(label);
		button.setLayoutData(gridData(parent, false));
		// Boolean.parseBoolean gives false for null or any text but "true", so a gadget without a
		// value starts unchecked.
		button.setSelection(Boolean.parseBoolean(value));
		return button;
	}

	protected int style() {
		return SWT.CHECK;
	}
}
