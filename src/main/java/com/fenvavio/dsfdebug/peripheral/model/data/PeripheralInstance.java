/*
 * Extends PeripheralDetails with what a concrete peripheral instance needs in a viewer: a base
 * address from its "location" property, the details of the peripheral it is derived from, an
 * instance type, an enabled flag and an attached memory block. Size, coprocessor status and, for
 * type 14, the description are answered from the derived peripheral rather than from the
 * instance's own element. An instance counts as shown exactly while a memory block is set, and
 * dispose drops it.
 */
package com.fenvavio.dsfdebug.peripheral.model.data;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.model.IMemoryBlockExtension;

/**
 * A peripheral instance together with the peripheral it is derived from and
 * the memory block it is shown in.
 */
public class PeripheralInstance extends PeripheralDetails implements IAdaptable {
	public static final String HEX_PREFIX = "0x";

	public static final String EMPTY_STRING = "";

	public static final String sNAME_ADDRESS = "Address";
	public static final String sNAME_REGISTER = "Register";
	public static final String sNAME_VALUE = "Value";

	private final PeripheralDetails derivedFrom;

	private boolean enabled = true;

	private final int instanceType;

	private IMemoryBlockExtension memoryBlock;

	/**
	 * @param peripheral
	 * @param derived
	 * @param type
	 */
	public PeripheralInstance(XMLPeripheral peripheral, XMLPeripheral derived, int type) {
		super(peripheral);
		this.instanceType = type;

		if (derived == null) {
			Activator.getDefault().reportError("Internal: derived peripheral is null:" + peripheral.getID());
		}

		derivedFrom = new PeripheralDetails(derived);
		setMemoryBlock(null);

	}

	public void dispose() {
		if (memoryBlock != null) {
			memoryBlock = null;
		}
	}

	public int compareTo(PeripheralInstance compare, int what) {
		switch (what) {
		case iID:
			return getID().compareTo(compare.getID());
		case iADDRESS:
			// Unlike PeripheralDetails, addresses compare as hex text, so "0x10" sorts before
			// "0x8".
			return getAddressText().compareTo(compare.getAddressText());
		}
		return 0;
	}

	public String getAddressText() {
		// A missing location gives "0x0".
		return HEX_PREFIX + Long.toHexString(getBaseAddress());
	}

	protected String getAddressText(XMLPeripheral peripheral) {
		return peripheral.getProperty("location");
	}

	public long getBaseAddress() {
		return getPeripheral().getProperty("location", 0L);
	}

	public PeripheralDetails getDerivedPeripheral() {
		return derivedFrom;
	}

	public String getDescription() {
		XMLPeripheral derivedP = derivedFrom.getPeripheral();
		// Type 14 entries describe themselves by type property and size: size text "0x8000"
		// appends "0x8000 (32k)". Kilobytes are truncated, so 0x600 shows "(1k)", and size text
		// Integer.decode cannot read is appended as is.
		if (derivedP.getType() == 14) {
			StringBuilder sb = new StringBuilder(derivedP.getTypeProperty());
			sb.append(": size="); //$NON-NLS-1$
			String sizeString = derivedFrom.getSizeText();
			try {
				int size = Integer.decode(sizeString);
				int sizek = size / 1024;
				sb.append(HEX_PREFIX);
				sb.append(Integer.toHexString(size));
				sb.append(" ("); //$NON-NLS-1$
				sb.append(Integer.toString(sizek));
				sb.append("k)"); //$NON-NLS-1$
			}
			catch (NumberFormatException e) {
				// use string
				sb.append(sizeString);
			}
			return sb.toString();
		}
		return derivedFrom.getDescription();
	}

	public int getInstanceType() {
		return instanceType;
	}

	public String getInstanceTypeName() {
		return getPeripheral().getTypeString();
	}

	public IMemoryBlockExtension getMemoryBlock() {
		return memoryBlock;
	}

	public long getSize() {
		// Size, like coprocessor status below, comes from the derived peripheral, with 0 when it
		// has no size.
		return getDerivedPeripheral().getPeripheral().getProperty("size", 0L);
	}

	public boolean isCoprocessor() {
		return getDerivedPeripheral().isCoprocessor();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isShown() {
		if (memoryBlock != null)
			return true;
		return false;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setMemoryBlock(IMemoryBlockExtension mem) {
		memoryBlock = mem;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	/**
	 * Return chip name that this view is associated with
	 * 
	 * @return the chip name, or null if none is found
	 */
	public String getPeripheralInfoChip() {
		// The search starts at the immediate parent, so the instance's element must have one or
		// the first getType call throws NullPointerException. The nearest ancestor of type 20
		// supplies its "chip" property, which may itself be null.
		AbstractXMLElement parent = getPeripheral().getParent();
		do {
			if (20 == parent.getType()) {
				return parent.getProperty("chip");
			}

			// Will be null if reached top of tree
			parent = parent.getParent();
		} while (parent != null);

		return null;
	}
}
