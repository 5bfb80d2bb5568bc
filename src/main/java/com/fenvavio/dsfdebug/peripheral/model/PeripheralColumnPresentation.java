/*
 * Describes the three columns of a peripheral view (name, address and description) with their ids
 * and header texts. The viewer takes column ids from getAvailableColumns or getInitialColumns and
 * passes each one to getHeader. Both lists are the same, so every column is shown at first, and
 * the presentation is marked optional.
 */
package com.fenvavio.dsfdebug.peripheral.model;

import com.fenvavio.dsfdebug.Activator;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.resource.ImageDescriptor;

public class PeripheralColumnPresentation implements IColumnPresentation {
	/**
	 * Built from the plugin ID when the class loads, so Activator.getDefault() must already return
	 * the running plugin.
	 */
	public final static String ID = Activator.getDefault().getPluginID() + ".PERIPHERAL_COLUMN_PRESENTATION_ID";

	public final static String COLUMN_ID_NAME = "id.name";
	public final static String COLUMN_ID_ADDRESS = "id.address";
	public final static String COLUMN_ID_DESCRIPTION = "id.description";

	public final static String COLUMN_HDR_NAME = "Peripheral";
	public final static String COLUMN_HDR_ADDRESS = "Address";
	public final static String COLUMN_HDR_DESCRIPTION = "Description";

	@Override
	public void dispose() {
	}

	@Override
	public String[] getAvailableColumns() {
		return new String[] { COLUMN_ID_NAME, COLUMN_ID_ADDRESS, COLUMN_ID_DESCRIPTION };
	}

	@Override
	public String getHeader(String columnId) {
		if (COLUMN_ID_NAME.equals(columnId))
			return COLUMN_HDR_NAME;
		if (COLUMN_ID_ADDRESS.equals(columnId))
			return COLUMN_HDR_ADDRESS;
		if (COLUMN_ID_DESCRIPTION.equals(columnId))
			return COLUMN_HDR_DESCRIPTION;
		// An unknown or null id gets no header; equals is called on the constants, so a null id
		// does not throw.
		return null;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public ImageDescriptor getImageDescriptor(String columnId) {
		return null;
	}

	@Override
	public String[] getInitialColumns() {
		// Show all columns initially.
		return new String[] { 
				COLUMN_ID_NAME, 
				COLUMN_ID_ADDRESS, 
				COLUMN_ID_DESCRIPTION };
	}

	@Override
	public void init(IPresentationContext context) {
	}

	@Override
	public boolean isOptional() {
		return true;
	}
}
