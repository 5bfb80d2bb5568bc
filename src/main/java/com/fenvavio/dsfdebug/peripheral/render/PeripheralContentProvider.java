/*
 * Provides the tree structure for the peripheral view. The memory block input yields one root, the
 * group passed to the constructor. Below it, groups expand to their children and registers expand
 * to their fields. The group is fixed for the provider's lifetime, and inputChanged and dispose
 * keep no state.
 */
package com.fenvavio.dsfdebug.peripheral.render;

import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralRegister;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralRegisterGroup;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for the peripheral rendering tree.
 */
public class PeripheralContentProvider implements ITreeContentProvider {

	/** Input group */
	private final PeripheralRegisterGroup group;

	/**
	 * Peripheral content provider constructor
	 * 
	 * @param group
	 *            Input group
	 */
	public PeripheralContentProvider(final PeripheralRegisterGroup group) {
		this.group = group;
	}

	@Override
	public void dispose() {
	}

	@Override
	public Object[] getChildren(final Object obj) {
		if (obj instanceof PeripheralRegisterGroup) {
			final PeripheralRegisterGroup group = (PeripheralRegisterGroup) obj;
			// A disabled group returns the empty array below instead of its children, so its
			// registers stay hidden.
			if (!group.isDisabled()) {
				return group.getChildren();
			}
		}
		else if (obj instanceof PeripheralRegister) {
			return ((PeripheralRegister) obj).getFields();
		}

		// An empty array rather than null is returned for other elements and for disabled groups.
		return new Object[0];
	}

	@Override
	public Object[] getElements(final Object parent) {
		// Only a memory block input with a non-null group gives a root; any other input gives an
		// empty tree.
		if ((parent instanceof IMemoryBlockExtension) && (group != null)) {
			return new Object[] { group };
		}
		else {
			return new Object[0];
		}
	}

	@Override
	public Object getParent(final Object obj) {

		if (obj instanceof PeripheralRegisterGroup) {
			return ((PeripheralRegisterGroup) obj).getParent();
		}
		else if (obj instanceof PeripheralRegister) {
			// If the register cannot report its parent because of a DebugException, null is
			// returned.
			try {
				return ((PeripheralRegister) obj).getParent();
			}
			catch (final DebugException e) {
				return null;
			}
		}

		return null;
	}

	@Override
	public boolean hasChildren(final Object obj) {
		if (obj instanceof PeripheralRegisterGroup) {
			return ((PeripheralRegisterGroup) obj).hasChildren();
		}
		else if (obj instanceof PeripheralRegister) {
			return ((PeripheralRegister) obj).hasFields();
		}
		else {
			return false;
		}
	}

	@Override
	public void inputChanged(final Viewer v, final Object oldInput,
			final Object newInput) {
	}
}
