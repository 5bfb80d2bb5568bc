package com.fenvavio.dsfdebug.peripheral.render;

import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralRegister;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralRegisterGroup;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;

/**
 * Editing support callback for editing registers in the peripheral rendering (value column only)
 */
public class PeripheralEditingSupport extends EditingSupport {

	/** Parent Peripheral Rendering for marking edits */
	private final PeripheralRendering parentRendering;

	/** The tree component for this register rendering */
	private final Tree editorParent;

	/** Text cell editor for entering values directly */
	private final CellEditor textCellEditor;

	/**
	 * Peripheral specific editing support
	 * 
	 * @param parent
	 *            Parent
	 * @param viewer
	 *            Viewer for this tree
	 */
	public PeripheralEditingSupport(final PeripheralRendering parent, final TreeViewer viewer) {
		super(viewer);
		parentRendering = parent;
		editorParent = viewer.getTree();
		// One text editor is shared by all non-enumerated cells; enumeration editors are created
		// per edit.
		textCellEditor = new TextCellEditor(editorParent);
	}

	@Override
	protected boolean canEdit(final Object element) {

		// An edit needs the rendering, the register's group and the register itself to allow it;
		// any refusal stops the edit.
		if ((parentRendering == null) || !parentRendering.isCurrentlyEditable()) {
			return false;
		}

		// only leaf elements can be edited for now (registers and fields)
		if (element instanceof PeripheralRegisterGroup) {
			return false;
		}
		else if (element instanceof PeripheralRegister) {

			final PeripheralRegister register = (PeripheralRegister) element;
			IRegisterGroup group = null;

			try {
				// If the group can't be read, the group check is skipped and the register's own
				// flags decide.
				group = register.getRegisterGroup();
			}
			catch (final DebugException e) {

			}

			if (group instanceof PeripheralRegisterGroup) {
				final PeripheralRegisterGroup prGroup = (PeripheralRegisterGroup) group;
				if (!prGroup.isCurrentlyEditable()) {
					return false;
				}
			}

			if (!register.isDisabled() && register.supportsValueModification()) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected CellEditor getCellEditor(final Object element) {

		// only leaf elements can be edited for now (registers and fields)
		if (element instanceof PeripheralRegisterGroup) {
			return null;
		}
		else if (element instanceof PeripheralRegister) {
			final PeripheralRegister register = (PeripheralRegister) element;
			if (!register.isDisabled() && register.supportsValueModification()) {
				if (register.isEnumeration()) {
					// Each enumeration gets a new editor bound to this register, so its choices
					// belong to it.
					return new PeripheralEnumerationCellEditor(editorParent, register);
				}
				return textCellEditor;
			}
		}

		return null;
	}

	@Override
	protected Object getValue(final Object element) {

		// only leaf elements can be edited for now (registers and fields)
		if (element instanceof PeripheralRegisterGroup) {
			return null;
		}
		else if (element instanceof PeripheralRegister) {

			// if it is an enumeration then get the cell editor selection index,
			// otherwise provide the raw value string
			return getValueForCellEditor((PeripheralRegister) element);
		}

		return null;
	}

	/**
	 * Get the value to hand to the cell editor
	 * 
	 * @param register
	 *            Selected register from table
	 * @return Selection index for enumerations, otherwise the value string
	 */
	private Object getValueForCellEditor(final PeripheralRegister register) {

		final String rawValue = register.getValueString();

		// Enumerations get a selection index: matched first by display names, then by raw strings,
		// then by numeric value, and finally falling back to 0.
		if (register.isEnumeration()) {

			// first match against non raw values
			String[] toggleValues = PeripheralEnumerationCellEditor
					.getEnumerationValues(register);
			for (int i = 0; i < toggleValues.length; i++) {
				if (toggleValues[i].equalsIgnoreCase(rawValue)) {
					return new Integer(i);
				}
			}

			// next match against raw values
			toggleValues = PeripheralEnumerationCellEditor.getEnumerationRawValues(register);
			for (int i = 0; i < toggleValues.length; i++) {
				if (toggleValues[i].equalsIgnoreCase(rawValue)) {
					return new Integer(i);
				}
			}

			// next match against 0x style values
			for (int i = 0; i < toggleValues.length; i++) {
				try {
					// Compares numerically, so "0x0A" matches "10"; entries or values that don't
					// decode are skipped.
					if (Integer.decode(toggleValues[i]).equals(Integer.decode(rawValue))) {
						return new Integer(i);
					}
				}
				catch (final Exception e) {

				}
			}

			// if none of that worked then select the first choice
			return new Integer(0);

		}

		return rawValue;
	}

	@Override
	protected void setValue(final Object element, final Object value) {

		// The value is written only if the element is still editable at commit time; otherwise it
		// is dropped.
		if (canEdit(element)) {
			// check if leaf register needs a group update

			boolean updateGroup = false;

			// only register and fields can be edited right now
			if (element instanceof PeripheralRegister) {
				final PeripheralRegister register = (PeripheralRegister) element;
				updateGroup = register.setValueComplex(value);
			}

			// A true result from setValueComplex refreshes the whole tree; false updates only this
			// element.
			if (updateGroup) {
				getViewer().refresh();
			}
			else {
				getViewer().update(element, null);
			}
		}

		// The selection is restored even when the edit was rejected, keeping the edited row
		// selected.
		getViewer().setSelection(new StructuredSelection(new Object[] { element }));
	}
}
