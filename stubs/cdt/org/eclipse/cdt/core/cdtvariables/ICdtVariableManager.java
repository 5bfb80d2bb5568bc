// Stand-in for Eclipse CDT's org.eclipse.cdt.core.cdtvariables.ICdtVariableManager: resolves build macros.
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface ICdtVariableManager {

	/** The value with the macros of the configuration resolved. */
	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, ICConfigurationDescription cfg) throws CdtVariableException;
}
