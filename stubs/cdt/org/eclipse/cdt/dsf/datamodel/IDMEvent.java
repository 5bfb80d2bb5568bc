// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.datamodel.IDMEvent: an event of a DSF service about one context.
package org.eclipse.cdt.dsf.datamodel;

public interface IDMEvent<V extends IDMContext> {

	V getDMContext();
}
