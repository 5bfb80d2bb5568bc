/*
 * Builds and refreshes a tree of peripheral register groups from StubRegister arrays read through
 * a peripheral memory block. The public constructor takes the first stub as the root group's own
 * state and registers, then createGroups turns later group stubs into child groups, each of which
 * adds itself to its parent's list. update always climbs to the root, re-reads the root path
 * uncached, and updateRegisters either rebuilds children when the disabled state changes or
 * matches stubs to existing groups and registers by name. A child counts as disabled when its
 * parent is, and disabled groups report no children.
 */
package com.fenvavio.dsfdebug.peripheral.model.data;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.debugcommon.stub.StubRegisterException;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.peripheral.memory.IPeripheralMemoryBlockExtension;

import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IValue;

/**
 * Serves as both a register group and a register so it can sit beside registers in one tree; most
 * IRegister value methods return null or false, or do nothing.
 */
public class PeripheralRegisterGroup implements IRegisterGroup, IRegister {

	private final IPeripheralMemoryBlockExtension fMemoryBlock;
	private final PeripheralInstance instance;
	private final PeripheralRegisterGroup parent;
	private final PeripheralDetails details;
	/**
	 * Only ever set to false, so a disabled group always hides its children.
	 */
	private final boolean showDisabled;
	/**
	 * Set only when the stub reports an error; setState never clears it.
	 */
	private String disabledMessage;
	/**
	 * Stays null until the first child is added; getGroups and getChildren treat null as empty.
	 */
	private ArrayList<PeripheralRegisterGroup> groups;
	private PeripheralRegister[] registers;
	private boolean disabled = false;
	
	/**
	 * Built on first use by getPath and then kept for the object's lifetime.
	 */
	private PeripheralPath path = null;

	public PeripheralRegisterGroup(IPeripheralMemoryBlockExtension memBlock,
			PeripheralInstance instance, PeripheralDetails rootDetails, StubRegister[] stubRegisters)
			throws DebugException, Exception {
		// An empty stub array passes null, which makes the private constructor throw a
		// DebugException.
		this(memBlock, instance, null, rootDetails, (stubRegisters.length > 0) ? stubRegisters[0] : null);
		// Index 0 described this group itself, so sub-groups are searched from index 1.
		createGroups(stubRegisters, 1);
	}

	/**
	 * Clears only the register array; child groups stay in place, and hasRegisters returns false
	 * afterwards.
	 */
	public void dispose() {
		if (registers == null)
			return;
		for (int ii = 0; ii < registers.length; ++ii) registers[ii] = null;
		registers = null;
	}
	
	private PeripheralRegisterGroup(IPeripheralMemoryBlockExtension memBlock,
			PeripheralInstance instance, PeripheralRegisterGroup parent, PeripheralDetails details, StubRegister stubRegister)
			throws DebugException, Exception {
		if (stubRegister == null)
			throw new DebugException(new Status(IStatus.ERROR, Activator
					.getDefault().getPluginID(), String.format(
							"Cannot create %s (%s): no registers",
							getClass().getSimpleName(), instance.getID())));
		
		fMemoryBlock = memBlock;
		showDisabled = false;
		this.instance = instance;
		this.parent = parent;
		// The parent is assigned before setState, which reads the parent's disabled flag; the
		// child joins the parent's list before its registers are created.
		if (parent != null) {
			parent.addGroup(this);
		}
		setState(stubRegister);

		// Must be assigned before createRegisters, which receives these details.
		this.details = details;
		registers = PeripheralRegister.createRegisters(this, details, stubRegister.getChildren());
	}
	
	public void addGroup(PeripheralRegisterGroup child) {
		if (groups == null) {
			groups = new ArrayList<PeripheralRegisterGroup>();
		}
		groups.add(child);
	}
	
	// the stub registers from first on may be sub-groups (first is 1 where the first one describes
	// this group itself)
	private void createGroups(StubRegister[] stubRegisters, int first) throws Exception {
		for (int ii = first; ii < stubRegisters.length; ++ii) {
			StubRegister stubRegister = stubRegisters[ii];
			// Non-group stubs at these positions are skipped here.
			if (stubRegister.isGroup()) {
				// Child details are looked up under this group's details by the stub's name.
				PeripheralDetails details = PeripheralDetails.getPeripheralDetails(this.details, stubRegister.getName());
				try {
					new PeripheralRegisterGroup(fMemoryBlock, instance, this, details, stubRegister);
				} catch (DebugException e) {
					Activator.getDefault().trace(e);
				}
			}
		}
	}
	
	/**
	 * The first stub gives this group's new state and its direct registers. The rest become
	 * sub-groups, as in the public constructor, in place of the ones built before.
	 */
	private void createRegistersFromStub(StubRegister[] stubRegisters) throws Exception {
		setState(stubRegisters[0]);
		registers = PeripheralRegister.createRegisters(this, details,
				stubRegisters[0].getChildren());

		// Drops the old child groups so createGroups rebuilds them rather than adding to them.
		groups = null;
		createGroups(stubRegisters, 1);
	}

	/**
	 * Treats every stub as a direct child of this group: all of them go to createRegisters and
	 * group stubs from index 0 become sub-groups; the group's own state is left unchanged.
	 */
	private void createChildrenFromStub(StubRegister[] stubRegisters) throws Exception {
		registers = PeripheralRegister.createRegisters(this, details, stubRegisters);
		createGroups(stubRegisters, 0);
	}
	
	/**
	 * Depth-first search: this group matches on its instance ID or its name, then each child by
	 * name, then each child's subtree, and the first hit wins; a DebugException from a name lookup
	 * just skips that entry.
	 */
	public PeripheralRegisterGroup findGroup(String groupName) {
		PeripheralRegisterGroup foundGroup = null;
		try {
			if (getInstance().getID().equals(groupName)) {
				return PeripheralRegisterGroup.this;
			}
			if (getName().equals(groupName)) {
				return PeripheralRegisterGroup.this;
			}
		} catch (DebugException e) {
			;// error occurred - carry on
		}

		for (PeripheralRegisterGroup group : getGroups()) {
			try {
				if (group.getName().equals(groupName)) {
					return group;
				}
				foundGroup = group.findGroup(groupName);
				if (foundGroup != null) {
					break;
				}
			} catch (DebugException e) {
				;// error occurred - carry on
			}
		}
		return foundGroup;
	}
	
	/**
	 * Registers are matched by name unless the stub is a field; a stub is also looked up among the
	 * fields of the register named parentRegister.
	 */
	public PeripheralRegister findRegister(PeripheralRegisterGroup group,
			String parentRegister, StubRegister stubRegister) {		
		try {
			IRegister[] registers = group.getRegisters();
			if (registers == null) {
				return null;
			}
			
			String regName = stubRegister.getName();
			boolean regIsField = stubRegister.isNotRegister();
			
			for (IRegister register : registers) {
				if (!regIsField && register.getName().equals(regName)) {
					return (PeripheralRegister) register;
				} else if (parentRegister != null && parentRegister.equals(register.getName())) {
					for (PeripheralRegister field : ((PeripheralRegister)register).getFields()) {
						if (field.getName().equals(regName)) {
							return field;
						}
					}
				}					
			}
		} catch (DebugException e) {
			// ignore it
		}		
		
		return null;
	}
	
	public void fireDebugEvent() {
		DebugPlugin.getDefault()
				.fireDebugEventSet(
						new DebugEvent[] { new DebugEvent(fMemoryBlock,
								DebugEvent.MODEL_SPECIFIC, DebugEvent.CLIENT_REQUEST) });
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	/**
	 * Parses the instance base address and this group's offset as hex and adds them; a null or
	 * empty offset counts as 0, so base "40000000" and offset "10" give 0x40000010 in
	 * HEX0X_FORMAT.
	 */
	public String getAddress() {
		String offset = getOffset();
		if (offset == null || offset.length() == 0) {
			offset = "0";
		}
		String base = getInstance().getAddressText();
		int b = CRTRegisterValue2.toInt(base, 16);
		int o = CRTRegisterValue2.toInt(offset, 16);
		return CRTRegisterValue2.toString(b + o, CRTRegisterValue2.HEX0X_FORMAT);
	}

	public Object[] getChildren() {
		int groupsLen = 0;
		int regLen = 0;
		if ((showDisabled || !disabled)) {
			if (groups != null) {
				groupsLen = groups.size();
			}

			if (registers != null) {
				regLen = registers.length;
			}
		} 

		// Groups come first and registers after them; a disabled group yields an empty array.
		Object[] objs = new Object[groupsLen + regLen];
		if (groupsLen > 0)
			groups.toArray(objs);
		if (regLen > 0)
			System.arraycopy(registers, 0, objs, groupsLen, regLen);
		return objs;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return null;
	}

	public String getDescription() {
		return details.getDescription();
	}

	public PeripheralDetails getDetails() {
		return details;
	}

	/**
	 * Returns null for the root, so the root's path carries no group name.
	 */
	public String getGroupName() {
		if (parent == null)
			return null;

		String groupName = null;
		try {
			groupName = getName();
		} catch (DebugException e) {
		}
		return groupName;
	}

	public PeripheralRegisterGroup[] getGroups() {
		int len = 0;
		if (groups != null) {
			len = groups.size();
		}

		PeripheralRegisterGroup[] objs = new PeripheralRegisterGroup[len];
		if (len > 0) {
			groups.toArray(objs);
		}

		return objs;
	}

	public String getImageName() {
		return details.getType();
	}

	public PeripheralInstance getInstance() {
		return instance;
	}

	@Override
	public ILaunch getLaunch() {
		return null;
	}

	@Override
	public String getModelIdentifier() {
		return null;
	}

	/**
	 * The root is named by its instance ID and a child by its details ID.
	 */
	@Override
	public String getName() throws DebugException {
		if (parent == null) {
			return getInstance().getID();
		}
		return details.getID();
	}

	public String getOffset() {
		return details.getOffsetText();
	}

	public PeripheralRegisterGroup getParent() {
		return parent;
	}
	
	private PeripheralPath getPath() {
		if (path == null) {
			path = new PeripheralPath(getPeripheralName(), getGroupName());
		}
		return path;
	}

	/**
	 * Walks up the parents so every group in a tree reports the root's name.
	 */
	public String getPeripheralName() {
		if (parent != null) {
			return parent.getPeripheralName();
		}
		String peripheralName = null;
		try {
			peripheralName = getName();
		} catch (DebugException e) {
		}
		return peripheralName;
	}

	public String getQualifiedName() {
		return getPath().toString();
	}

	@Override
	public String getReferenceTypeName() throws DebugException {
		return null;
	}

	@Override
	public IRegisterGroup getRegisterGroup() {
		return this;
	}

	@Override
	public IRegister[] getRegisters() throws DebugException {
		return registers;
	}

	
	public StubRegister[] getRegisterValue(boolean nocache) throws DebugException {
		// The boolean before nocache is always passed as true.
		return fMemoryBlock.getPeripheralRegisters(getPath(), true, nocache);
	}

	/**
	 * The sub-path is resolved relative to this group's own path.
	 */
	public StubRegister[] getRegisterValue(PeripheralPath subPath, boolean nocache)
			throws DebugException {
		return fMemoryBlock.getPeripheralRegisters(new PeripheralPath(getPath(), subPath), true, nocache);
	}

	public String getSize() {
		return details.getSizeText();
	}

	public String getType() {
		return details.getType();
	}

	@Override
	public IValue getValue() {
		return null;
	}

	public boolean hasChildren() {
		if (!showDisabled && disabled)
			return false;

		int groupsLen = 0;
		int regLen = 0;

		if (groups != null)
			groupsLen = groups.size();

		if (registers != null) {
			regLen = registers.length;
		}

		if (groupsLen + regLen > 0)
			return true;
		return false;
	}

	/**
	 * True whenever the array exists, even if it is empty.
	 */
	public boolean hasRegisters() throws DebugException {
		if (registers != null) return true;
		return false;
	}

	@Override
	public boolean hasValueChanged() {
		return false;
	}

	public boolean isDisabled() {
		return disabled;
	}

	
	public void setRegisterValue(PeripheralPath subPath, String value)
			throws DebugException {
		fMemoryBlock.setPeripheralRegister(new PeripheralPath(getPath(), subPath), value);
	}
	
	public boolean isCurrentlyEditable() {
		return fMemoryBlock.isCurrentlyEditable();
	}

	/**
	 * The stub's disabled flag is applied first, a stub error then forces disabled, and the
	 * parent's state is ORed in last; for example, an enabled, error-free stub under a disabled
	 * parent still leaves this group disabled.
	 */
	public void setState(StubRegister stubRegister) {
		disabled = stubRegister.isDisabled();
		try {
			stubRegister.checkError();
		} catch (StubRegisterException e) {
			disabled = true;
			disabledMessage = e.getMessage();
		}

		if (parent != null) disabled |= parent.isDisabled();
	}
	
	public String getDisabledMessage() {
		return disabledMessage;
	}
	
	@Override
	public void setValue(IValue value) throws DebugException {
		;
	}

	@Override
	public void setValue(String expression) throws DebugException {
		;
	}

	@Override
	public boolean supportsValueModification() {
		return false;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("name=");
		s.append(details.getID());
		s.append(',');
		if (parent != null) {
			s.append("parent:");
			s.append(parent.toString());
			s.append(';');
		}

		return s.toString();
	}
	
	/**
	 * Only the root fetches stubs; a child delegates upward, so any update refreshes the whole
	 * tree, and any exception ends the update without reporting it.
	 */
	public void update() {
		if (parent == null) {
			try {
				StubRegister[] stubRegisters = getRegisterValue(true);
				// The root's state is not reset before this call, so wasDisabled equals isDisabled
				// here and only the second branch of updateRegisters can rebuild the root.
				updateRegisters(isDisabled(), stubRegisters);
			} catch (Exception e) {
				return;
			}
		} else {
			parent.update();
		}
	}
	
	/**
	 * The register name is ignored; the whole tree is refreshed.
	 */
	public void update(String register) {
		update();
	}
	
	/**
	 * Callers capture wasDisabled before calling setState. A group that has just become enabled
	 * and has no children builds them from the whole array; a group still disabled whose first
	 * stub is enabled is rebuilt from that stub; otherwise existing registers are updated in
	 * place.
	 */
	public void updateRegisters(boolean wasDisabled, StubRegister[] stubRegisters) throws Exception {
		if (wasDisabled && !isDisabled()) {
			if (!hasChildren()) {
				createChildrenFromStub(stubRegisters);
				return;
			}
		} else if (isDisabled() && stubRegisters.length > 0 && !stubRegisters[0].isDisabled()) {
			createRegistersFromStub(stubRegisters);
			return;
		}
		updateRegistersFromStub(stubRegisters);
	}
	
	private void updateRegistersFromStub(StubRegister[] stubRegisters) {
		String parentReg = null;
		// Stubs are handled in order because parentReg keeps the last non-field register, and the
		// field stubs that follow are looked up under it.
		for (StubRegister stubReg : stubRegisters) {
			if (stubReg.getName() == null) continue;
			
			if (stubReg.isGroup()) {
				// The search runs through this group's whole subtree and can return this group
				// itself when the name matches.
				PeripheralRegisterGroup group = findGroup(stubReg.getName());
				if (group != null) {
					try {
						boolean wasDisabled = group.isDisabled();
						group.setState(stubReg);
						group.updateRegisters(wasDisabled, stubReg.getChildren());
					} catch (Exception e) {
						Activator.getDefault().reportException(e);
					}
				}
			} else {
				PeripheralRegister register = findRegister(this, parentReg, stubReg);
				if (register != null) {
					if (!register.isField()) {
						try {
							parentReg = register.getName();
						} catch (DebugException e) {
							parentReg = null;
						}
					}
				}
				if (register != null) register.update(stubReg);
			}	
		}
	}

	/**
	 * Changes only this group's flag, without the parent check that setState applies and without
	 * updating the children.
	 */
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	public boolean verifyValue(IValue value) throws DebugException {
		return false;
	}

	@Override
	public boolean verifyValue(String expression) throws DebugException {
		return false;
	}
}
