/*
 * Builds a tree of peripheral registers and their bit fields for the Eclipse debug model, and
 * reads and writes their values on the target. createRegisters turns a flat list of stub registers
 * into top-level registers, each holding the fields that follow it. Reads and writes go through
 * the owning PeripheralRegisterGroup, addressed by a PeripheralPath that is either the register
 * alone or register then field. After a write the register is read back, the group is refreshed,
 * and a debug event is fired on the group if the register declares affects. Two preferences decide
 * whether paths use IDs or names and whether hex values are zero-padded to the register width.
 */
package com.fenvavio.dsfdebug.peripheral.model.data;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.debugcommon.stub.StubRegisterException;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegister;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jface.preference.IPreferenceStore;

public class PeripheralRegister implements IRegister {
	public static final String EMPTY_STRING = "";

	/**
	 * Read on every path build, so a preference change applies to the next read or write without
	 * rebuilding registers.
	 */
	private boolean getWorkaroundForMantis1690() {
		return Activator.getDefault().getPreferenceStore().getBoolean("workaroundForMantis1690");
	}

	/**
	 * A child that is a register resets previous; a later non-register child is looked up first
	 * inside previous's details, then in the group's details. Field details attach the child to
	 * previous through the parent constructor, while children with no details are dropped.
	 * Example: R1, f1, f2, R2 returns R1 and R2, with f1 and f2 in R1's fields.
	 */
	public static PeripheralRegister[] createRegisters(PeripheralRegisterGroup group, PeripheralDetails groupDetails, StubRegister[] children)
			throws Exception
	{
		ArrayList<PeripheralRegister> regList = new ArrayList<PeripheralRegister>();
		PeripheralRegister previous = null;
		for (int i = 0; i < children.length; i++) {
			PeripheralDetails details = null;
			if (!children[i].isNotRegister()) {
				previous = null;
			}

			if (previous != null) {
				details = PeripheralDetails.getPeripheralDetails(previous.getDetails(), children[i].getName());
			}

			if (details == null) {
				details = PeripheralDetails.getPeripheralDetails(groupDetails, children[i].getName());
			}

			if ((details != null) && !details.isField()) {
				PeripheralRegister register = new PeripheralRegister(group, details, children[i]);
				regList.add(register);
				previous = register;
			} else if (details != null) {
				new PeripheralRegister(previous, details, children[i]);
			}
		}
		return regList.toArray(new PeripheralRegister[regList.size()]);
	}

	private final IPreferenceStore store;
	private boolean changed;

	private final PeripheralDetails details;

	private ArrayList<PeripheralRegister> fields;
	private final String name;
	private final PeripheralRegister parent;
	private final PeripheralRegisterGroup parentGroup;
	private PeripheralRegisterValue value;

	private StubRegister stubRegister;

	/**
	 * Builds a field: it has no group of its own and reaches the group through its parent
	 * register.
	 */
	public PeripheralRegister(PeripheralRegister parent, PeripheralDetails details, StubRegister stubRegister) {
		this.store = Activator.getDefault().getPreferenceStore();
		this.changed = false;
		this.parentGroup = null;
		this.parent = parent;

		if (parent != null) {
			parent.addField(this);
		}

		this.details = details;
		this.value = new PeripheralRegisterValue(stubRegister, details.getFormatName());
		this.name = stubRegister.getName();
		this.stubRegister = stubRegister;
	}
	public PeripheralRegister(PeripheralRegisterGroup group, PeripheralDetails details, StubRegister stubRegister) {
		this(group, null, details, stubRegister);
	}

	/**
	 * The parent link is made before the value and name are set, so the parent already lists this
	 * field while it is still being built.
	 */
	private PeripheralRegister(PeripheralRegisterGroup group, PeripheralRegister parent, PeripheralDetails details, StubRegister stubRegister) {
		this.store = Activator.getDefault().getPreferenceStore();
		this.changed = false;
		this.parentGroup = group;
		this.parent = parent;

		if (parent != null) {
			parent.addField(this);
		}

		this.details = details;
		this.value = new PeripheralRegisterValue(stubRegister, details.getFormatName());
		this.name = stubRegister.getName();
		this.stubRegister = stubRegister;
	}

	/**
	 * The list is created on the first add, so hasFields reports true only after at least one
	 * field has been added.
	 */
	public void addField(PeripheralRegister field) {
		if (this.fields == null) {
			this.fields = new ArrayList<PeripheralRegister>();
		}

		this.fields.add(field);
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	/**
	 * A field returns its offset text unchanged. A register adds its offset to the group's base
	 * address, both read in radix 16. Example: base 0x40000000 and offset 0x10 give 0x40000010.
	 */
	public String getAddress() {
		String offsetText = this.getOffset();
		if (isField()) {
			return offsetText;
		}
		String baseText = this.getPeripheralRegisterGroup().getAddress();
		int base = CRTRegisterValue2.toInt(baseText, 16);
		int offset = CRTRegisterValue2.toInt(offsetText, 16);
		return CRTRegisterValue2.toString(base + offset, CRTRegisterValue2.HEX0X_FORMAT);
	}

	public IDebugTarget getDebugTarget() {
		return null;
	}

	public String getDescription() {
		return details.getDescription();
	}

	private PeripheralDetails getDetails() {
		return details;
	}

	public PeripheralEnumeration getEnumeration() {
		return details.getEnumeration();
	}

	private String getEnumerationValue(int index) throws Exception {
		return details.getEnumeration().getEnumerationValue(index);
	}

	public PeripheralRegister[] getFields() {
		if (this.fields == null) {
			return new PeripheralRegister[0];
		}

		PeripheralRegister[] kids = new PeripheralRegister[this.fields.size()];
		this.fields.toArray(kids);

		return kids;
	}

	public String getImageName() {
		return details.getType();
	}

	public ILaunch getLaunch() {
		return null;
	}

	public String getModelIdentifier() {
		return null;
	}

	@Override
	public String getName() throws DebugException {
		return name;
	}

	/**
	 * Falls back to the display name when the details have no ID or an empty one.
	 */
	public String getID() throws DebugException {
		String id = details.getID();
		if ((id == null) || id.isEmpty()) {
			id = getName();
		}
		return id;
	}

	public String getOffset() {
		return details.getOffsetText();
	}

	/**
	 * Top-level registers return their group, fields return their parent register.
	 */
	public Object getParent() throws DebugException {
		if(parentGroup == null) {
			return parent;
		}
		return getRegisterGroup();
	}

	/**
	 * The preference selects IDs or names for both segments. A field gives two segments, printed
	 * as REG.FIELD; a register gives one. Returns null if a name lookup throws.
	 */
	private PeripheralPath getPath() {
		boolean workaroundForMantis1690 = getWorkaroundForMantis1690();
		PeripheralPath path = null;
		if (path == null) {
			try {
				String myName = workaroundForMantis1690 ? this.getID() : this.getName();
				if (isField()) {
					PeripheralRegister reg = (PeripheralRegister) this.getParent();
					String regName = workaroundForMantis1690 ? reg.getID() : reg.getName();
					path = new PeripheralPath(regName, myName);
				} else {
					path = new PeripheralPath(myName);
				}
			} catch (DebugException e) {
			}
		}
		return path;
	}

	/**
	 * Fields have no group, so this walks up to the parent register's instance.
	 */
	public PeripheralInstance getPeripheralInstance() {
		if(getPeripheralRegisterGroup() == null) {
			return parent.getPeripheralInstance();
		} else {
			return getPeripheralRegisterGroup().getInstance();
		}
	}

	public String getPeripheralName() {
		return getPeripheralRegisterGroup().getPeripheralName();
	}

	private PeripheralRegisterGroup getPeripheralRegisterGroup() {
		try {
			return (PeripheralRegisterGroup) getRegisterGroup();
		} catch (DebugException e) {
			return null;
		}
	}

	public String getQualifiedName() {
		return getPath().toString();
	}

	public String getReferenceTypeName() throws DebugException {
		return null;
	}

	/**
	 * Fields delegate to their parent, so every node in one register tree reports the same group.
	 */
	public IRegisterGroup getRegisterGroup() throws DebugException {
		if(isField()) {
			return parent.getRegisterGroup();
		}
		return parentGroup;
	}

	public String getSize() {
		return details.getSizeText();
	}

	public String getType() {
		return details.getType();
	}

	public IValue getValue() throws DebugException {
		return value;
	}

	/**
	 * Disabled registers show an empty string, and so does a failed read.
	 */
	public String getValueString() {
		String val = EMPTY_STRING;

		if(!isDisabled()) {
			try {
				val = formatToSize();
			} catch (DebugException e) {
				val = EMPTY_STRING;
			}
		}
		return val;
	}

	/**
	 * Padding applies only when periphFormatToWidth is set, the value starts with a lowercase 0x
	 * and the size is positive. Digits are left-padded to two per byte; example: 0x1F with 4 bytes
	 * becomes 0x0000001F. A value already that wide or wider is left as is.
	 */
	private String formatToSize() throws DebugException {
		String prefix = null;
		String val = value.getValueString();
		if(store.getBoolean("periphFormatToWidth")){
			if(val.length()>2) {
				prefix = val.substring(0, 2);
				int sizeInBytes = details.getSizeInBytes();
				if (sizeInBytes>0 && prefix.equals("0x")) {
					String subVal = val.substring(2);
					StringBuilder sb = new StringBuilder();
					for (int i = subVal.length(); i < 2*sizeInBytes; i++) {
						sb.append('0');
					}
					sb.append(subVal);
					sb.insert(0, prefix);
					val = sb.toString();
				}
			}
		}
		return val;
	}

	public boolean hasFields() {
		if (fields != null) {
			return true;
		}
		return false;
	}

	public boolean hasValueChanged() throws DebugException {
		return changed;
	}

	/**
	 * Without a stub register, the disabled state is taken from the parent register or group.
	 */
	public boolean isDisabled() {
		if(stubRegister != null) {
			return stubRegister.isDisabled();
		} else {
			Object parent = null;
			try {
				parent = getParent();
			} catch (DebugException e) {
			}
			if(parent instanceof PeripheralRegister) {
				return ((PeripheralRegister)parent).isDisabled();
			} else if(parent instanceof PeripheralRegisterGroup) {
				return ((PeripheralRegisterGroup)parent).isDisabled();
			}
		}
		return false;
	}

	public boolean isEnumeration() {
		return details.isEnum();
	}

	public boolean isField() {
		return details.isField();
	}

	public boolean isVolatile() {
		return details.isVolatile();
	}

	/**
	 * A field counts as write-only if its own details or its parent register say so; the
	 * non-short-circuit OR evaluates both.
	 */
	public boolean isWriteOnly() {
		boolean parentIsWriteonly = false;

		if(isField()) {
			Object parent = null;
			try {
				parent = getParent();
			} catch (DebugException e) {
			}
			if(parent instanceof PeripheralRegister) {
				parentIsWriteonly = ((PeripheralRegister) parent).isWriteOnly();
			}
		}
		return details.isWriteOnly() | parentIsWriteonly;
	}

	/**
	 * A field uses its parent's affects. Any non-null affects value, even an empty one, makes the
	 * group fire its debug event.
	 */
	private void notifyAffectedPeripherals() {
		String affects = getDetails().getAffects();

		// A field uses the affects of its parent register
		if(isField()) {
			try {
				PeripheralRegister reg = (PeripheralRegister) getParent();
				affects = reg.getDetails().getAffects();
			} catch (DebugException e) { }
		}

		if (affects != null) {
			try {
				PeripheralRegisterGroup group = (PeripheralRegisterGroup) getRegisterGroup();
				group.fireDebugEvent();
			} catch (DebugException e) { }
		}

	}

	/**
	 * Fields are skipped because they are refreshed through their register's group update. The
	 * matching stub is picked from the read results by name, and a DebugException leaves the
	 * current value in place.
	 */
	public void readVolatileRegister() {
		if(isField()) {
			return;
		}
		StubRegister[] registers = null;
		try {
			PeripheralRegisterGroup group = (PeripheralRegisterGroup) getRegisterGroup();
			registers = group.getRegisterValue(getPath(), true);

			final StubRegister stubRegister = StubRegister.findRegister(registers, name);
			value = new PeripheralRegisterValue(stubRegister, details.getFormatName());

			if(hasFields()) {
				getPeripheralRegisterGroup().update(getName());
			}
			changed = true;

			if (changed) {
				notifyAffectedPeripherals();
			}
			DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] {new DebugEvent(this, DebugEvent.CHANGE, DebugEvent.CONTENT)});
		} catch (DebugException e) { }
	}

	/**
	 * The write uses this node's own path, but the read-back always uses the register's path, so
	 * writing a field returns the whole register's state. The stub with this node's name is then
	 * picked from it. On a DebugException the error is reported and findRegister receives null.
	 */
	private StubRegister setPeripheralValue(String value) throws StubRegisterException {
		StubRegister[] registers = null;
		try {
			PeripheralRegisterGroup group = (PeripheralRegisterGroup) getRegisterGroup();
			PeripheralPath path = getPath();

			group.setRegisterValue(path, value);

			if (isField()) {
				path = ((PeripheralRegister) getParent()).getPath();
			}

			registers = group.getRegisterValue(path, false);
		} catch (DebugException e) { Reporter.reportError("MCUXpresso IDE", e.getMessage()); }

		return StubRegister.findRegister(registers, name);
	}

	/**
	 * A PeripheralRegisterValue only replaces the held value; nothing is written to the target.
	 * Any other IValue goes through the string overload, which does write.
	 */
	public void setValue(IValue value) throws DebugException {
		if (value instanceof PeripheralRegisterValue) {
			changed = !this.value.getValueString().equals(value.getValueString());
			if(changed) {
				Activator.getDefault().trace(String.format("Before: %s After: %s", getValueString(), value.getValueString())); //$NON-NLS-1$
				this.value = (PeripheralRegisterValue) value;
			}

		} else {
			setValue(value.getValueString());
		}
	}

	/**
	 * The expression is compared with the displayed string, which may be zero-padded, so 0x1F
	 * against a shown 0x0000001F counts as a change and is written. After the write, a register
	 * with fields asks the group to update by its name, while a field asks for a full group
	 * update.
	 */
	public void setValue(String expression) throws DebugException {
		try {
			if ((value != null) && verifyValue(expression)) {
				changed = !getValueString().equals(expression);
				if (changed) {
					StubRegister stubRegister = setPeripheralValue(expression);
					this.value = new PeripheralRegisterValue(stubRegister, details.getFormatName());
					if(hasFields()) {
						getPeripheralRegisterGroup().update(getName());
					}
					if(isField()) {
						getPeripheralRegisterGroup().update();
					}

					notifyAffectedPeripherals();
					changed = true;
				}
			}
		} catch (StubRegisterException e) {
			Activator.getDefault().reportException(e);
		}
	}

	/**
	 * Enumerations take an Integer index that is mapped to its enumeration value; other registers
	 * take a String. Any other type raises an exception, which is reported together with any write
	 * error.
	 */
	public boolean setValueComplex(Object expression)
	{
		try {
			if(isEnumeration()) {
				if(expression instanceof Integer) {
					Integer index = (Integer)expression;
					String enumValue = getEnumerationValue(index);
					this.setValue(enumValue);
				} else {
					throw new Exception(String.format(Messages.getString("PeripheralRegister.0"), expression.getClass().getName())); //$NON-NLS-1$
				}
			} else {
				if(expression instanceof String) {
					this.setValue((String)expression);
				} else {
					throw new Exception(String.format(Messages.getString("PeripheralRegister.1"), expression.getClass().getName())); //$NON-NLS-1$
				}
			}

		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
		return true;
	}

	public boolean supportsValueModification() {
		return !details.isReadOnly();
	}

	/**
	 * Example: a field F1 under register R1 prints name=F1,parent:name=R1,;
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name="); //$NON-NLS-1$
		sb.append(details.getID());
		sb.append(',');
		if(parent != null) {
			sb.append("parent:"); //$NON-NLS-1$
			sb.append(parent.toString());
			sb.append(';');
		}
		return sb.toString();
	}

	/**
	 * changed takes whatever value.update reports, so an update with no change clears an earlier
	 * changed flag.
	 */
	public void update(StubRegister stubRegister) {
		this.changed = this.value.update(stubRegister);
	}

	public boolean verifyValue(IValue value) throws DebugException {
		return verifyValue(value.getValueString());
	}

	/**
	 * Enumerations accept a valid enumeration value or any numeric text; other registers accept
	 * only numeric text.
	 */
	public boolean verifyValue(String expression) throws DebugException {
		boolean valid = false;
		if(details.isEnum()) {
			valid = details.isValidEnumValue(expression);
		}

		if(!valid) {
			valid = CRTRegisterValue2.isNumeric(expression);
		}

		return valid;
	}
}
