// Stand-in for Eclipse CDT's org.eclipse.cdt.core.IAddress: an address of the target.
package org.eclipse.cdt.core;

import java.math.BigInteger;

public interface IAddress {

	BigInteger getValue();
}
