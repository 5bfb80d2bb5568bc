// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.internal.provisional.model.IMemoryBlockUpdatePolicyProvider: a memory block with choosable update policies.
package org.eclipse.cdt.dsf.debug.internal.provisional.model;

public interface IMemoryBlockUpdatePolicyProvider {

	String[] getUpdatePolicies();

	String getUpdatePolicy();

	void setUpdatePolicy(String id);

	String getUpdatePolicyDescription(String id);

	void clearCache();
}
