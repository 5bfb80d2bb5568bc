package com.fenvavio.utils.dialogs;

import org.eclipse.swt.SWT;

/**
 * A radio button taking span columns. Selecting it clears the other radio buttons of the dialog
 * with the same group number, wherever they are. Its value is "true" when selected, else "false".
 */
public class GadgetRadioButton extends GadgetCheckbox {

	final int group;

	public GadgetRadioButton(String id, int group, String label, int span) {
		this(id, group, label, null, span);
	}

	/** value: the initial value, "true" to start selected */
	public GadgetRadioButton(String id, int group, String label, String value, int span) {
		super(id, label, span, value);
		this.group = group;
	}

	@Override
	protected int style() {
		return SWT.RADIO;
	}
}
