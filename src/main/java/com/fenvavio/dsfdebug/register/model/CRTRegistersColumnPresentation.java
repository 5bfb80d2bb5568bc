/*
 * Describes a two-column layout for a register view, one column for the register name and one for
 * its value, with fixed header text and no icons. Both columns are shown from the start, and the
 * layout keeps no state between calls.
 */
package com.fenvavio.dsfdebug.register.model;

import com.fenvavio.dsfdebug.Activator;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.resource.ImageDescriptor;

public class CRTRegistersColumnPresentation implements IColumnPresentation {
	/**
	 * Built once, when the class is first initialized, by appending a fixed suffix to the plugin
	 * ID.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".CRTREGISTERS_COLUMN_PRESENTATION_ID";

	public final static String COLUMN_ID_NAME = "id.name";
	/**
	 * The value column's ID string is "id.address", so code that looks up this column must use
	 * this constant rather than a literal.
	 */
	public final static String COLUMN_ID_VALUE = "id.address";

	public static final String COLUMN_HDR_NAME = "Register";
	public static final String COLUMN_HDR_VALUE = "Value";

	@Override
	public void init(IPresentationContext context) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String[] getAvailableColumns() {
		return new String[] { COLUMN_ID_NAME, COLUMN_ID_VALUE };
	}

	@Override
	public String[] getInitialColumns() {
		return new String[] { COLUMN_ID_NAME, COLUMN_ID_VALUE };
	}

	@Override
	public String getHeader(String id) {
		// For any ID other than the two column constants, including null, the method returns null.
		if (COLUMN_ID_NAME.equals(id)) {
			return COLUMN_HDR_NAME;
		} else if (COLUMN_ID_VALUE.equals(id)) {
			return COLUMN_HDR_VALUE;
		} else
			return null;
	}

	@Override
	public ImageDescriptor getImageDescriptor(String id) {
		return null;
	}

	@Override
	public boolean isOptional() {
		return true;
	}
}
