package com.fenvavio.utils.dialogs;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A gadget of a {@link GadgetDialog}: a widget (or a few) that the dialog makes in order. A gadget
 * with an id holds a value, as text: the dialog shows it and, on OK, takes the widget's value
 * back. A container gadget (GadgetComposite, GadgetGroup) takes the gadgets that follow it.
 */
public abstract class GadgetData {

	/** null for a gadget without value */
	protected final String id;
	protected final String label;
	/** Grid columns the gadget takes, 0: the whole row */
	protected final int span;
	protected String value;

	protected GadgetData(String id, String label, int span, String value) {
		this.id = id;
		this.label = label;
		this.span = span;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** The value the widget shows now (while the dialog is open), null for a gadget without value. */
	public abstract String getWidgetValue();

	/** Makes the widget in parent, a composite with a GridLayout; a container returns its composite. */
	protected abstract Control createControl(Composite parent);

	/** Grid data spanning the gadget's columns of parent. */
	protected GridData gridData(Composite parent, boolean fill) {
		int columns = ((GridLayout) parent.getLayout()).numColumns;
		GridData gd = fill ? new GridData(GridData.FILL, GridData.FILL, true, true) : new GridData(GridData.FILL, GridData.CENTER, true, false);
		gd.horizontalSpan = (span == 0) ? columns : Math.min(span, columns);
		return gd;
	}
}
