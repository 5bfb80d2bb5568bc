// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.datamodel.AbstractDMEvent: base of the service events.
package org.eclipse.cdt.dsf.datamodel;

public abstract class AbstractDMEvent<V extends IDMContext> implements IDMEvent<V> {

	private final V fContext;

	public AbstractDMEvent(V context) {
		fContext = context;
	}

	@Override
	public V getDMContext() {
		return fContext;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + fContext; //$NON-NLS-1$
	}
}
