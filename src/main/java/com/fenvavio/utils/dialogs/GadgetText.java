/*
 * Builds a two-column row of label and text field, seeds the field from value, and reads its text
 * back on OK.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A text field (of that SWT style) after its label, on a whole row. Its value is the text.
 */
public class GadgetText extends GadgetData {

	private final int style;
	private Text text;

	public GadgetText(String id, int style, String label) {
		super(id, label, 0, null);
		this.style = style;
	}

	@Override
	public String getWidgetValue() {
		// Valid only after createControl, since text is null before it.
		return text.getText();
	}

	@Override
	protected Control createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		comp.setLayout(layout);
		comp.setLayoutData(gridData(parent, false));
		new Label(comp, SWT.NONE).setText(label);
		text = new Text(comp, style);
		GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
		// Gives the field a starting width of 250 pixels; grabbing horizontal space lets it grow
		// with the dialog.
		gd.widthHint = 250;
		text.setLayoutData(gd);
		// A null value shows an empty field, so OK then stores "" rather than null.
		text.setText((value != null) ? value : ""); //$NON-NLS-1$
		return comp;
	}
}
