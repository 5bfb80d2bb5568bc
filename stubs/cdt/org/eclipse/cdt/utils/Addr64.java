// Stand-in for Eclipse CDT's org.eclipse.cdt.utils.Addr64: an address of the target.
package org.eclipse.cdt.utils;

import java.math.BigInteger;

import org.eclipse.cdt.core.IAddress;

public class Addr64 implements IAddress {

	private final BigInteger fAddress;

	public Addr64(BigInteger address) {
		fAddress = address;
	}

	@Override
	public BigInteger getValue() {
		return fAddress;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IAddress && fAddress.equals(((IAddress) obj).getValue());
	}

	@Override
	public int hashCode() {
		return fAddress.hashCode();
	}

	/** "0x" and the address in hex. */
	@Override
	public String toString() {
		return "0x" + fAddress.toString(16); //$NON-NLS-1$
	}
}
