// Stand-in for Eclipse CDT's org.eclipse.cdt.core.cdtvariables.CdtVariableException: a build macro that cannot be resolved.
package org.eclipse.cdt.core.cdtvariables;

public class CdtVariableException extends Exception {

	private static final long serialVersionUID = 1L;

	public CdtVariableException(String message) {
		super(message);
	}
}
