// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.datamodel.IDMData: marks the data a service gives about a context.
package org.eclipse.cdt.dsf.datamodel;

public interface IDMData {
}
