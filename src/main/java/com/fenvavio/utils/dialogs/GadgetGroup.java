/*
 * Differs from a plain container only in the widget made: a bordered Group titled with the label.
 */
package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * A container with a border and its label as title.
 */
public class GadgetGroup extends GadgetComposite {

	public GadgetGroup(String label, int columns) {
		super(label, columns);
	}

	@Override
	protected Control createControl(Composite parent) {
		Group group = new Group(parent, SWT.NO_RADIO_GROUP);
		group.setText(label);
		// The shared layout() applies the grid columns and the filling row span.
		return layout(parent, group);
	}
}
