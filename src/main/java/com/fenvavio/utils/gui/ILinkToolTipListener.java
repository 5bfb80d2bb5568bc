package com.fenvavio.utils.gui;

/**
 * Told when a link in a {@link LinkToolTip} is clicked.
 */
public interface ILinkToolTipListener {

	/** The link's href, or its text when it has no href. */
	void linkSelected(String label);
}
