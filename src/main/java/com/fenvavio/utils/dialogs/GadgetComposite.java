package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A container: the gadgets after it, up to the next container, go into it, in a grid of that many
 * columns. This one has no border; the label is not shown.
 */
public class GadgetComposite extends GadgetData {

	protected final int columns;

	public GadgetComposite(String label, int columns) {
		super(null, label, 0, null);
		this.columns = columns;
	}

	@Override
	public String getWidgetValue() {
		return null;
	}

	@Override
	protected Control createControl(Composite parent) {
		return layout(parent, new Composite(parent, SWT.NO_RADIO_GROUP));
	}

	protected Composite layout(Composite parent, Composite comp) {
		comp.setLayout(new GridLayout(columns, false));
		comp.setLayoutData(gridData(parent, true));
		return comp;
	}
}
