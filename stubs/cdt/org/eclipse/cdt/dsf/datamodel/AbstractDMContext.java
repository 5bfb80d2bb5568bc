// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.datamodel.AbstractDMContext: base of the data model contexts.
package org.eclipse.cdt.dsf.datamodel;

import java.util.Arrays;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.runtime.PlatformObject;

/** Adapters come from the session's model adapters first, then from the context itself and the platform. */
public abstract class AbstractDMContext extends PlatformObject implements IDMContext {

	private final String fSessionId;
	private final IDMContext[] fParents;

	public AbstractDMContext(String sessionId, IDMContext[] parents) {
		fSessionId = sessionId;
		fParents = parents;
	}

	public AbstractDMContext(IDsfService service, IDMContext[] parents) {
		this(service.getSession().getId(), parents);
	}

	@Override
	public String getSessionId() {
		return fSessionId;
	}

	@Override
	public IDMContext[] getParents() {
		return fParents;
	}

	@Override
	public abstract boolean equals(Object other);

	@Override
	public abstract int hashCode();

	/** Same class, session and parents. */
	protected boolean baseEquals(Object other) {
		if (other == null || other.getClass() != getClass())
			return false;
		AbstractDMContext dmc = (AbstractDMContext) other;
		return dmc.fSessionId.equals(fSessionId) && Arrays.equals(dmc.fParents, fParents);
	}

	protected int baseHashCode() {
		return fSessionId.hashCode() + Arrays.hashCode(fParents);
	}

	protected String baseToString() {
		StringBuilder sb = new StringBuilder();
		for (IDMContext parent : fParents)
			sb.append(parent).append('.');
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Class<T> adapterType) {
		DsfSession session = DsfSession.getSession(fSessionId);
		if (session != null) {
			Object adapter = session.getModelAdapter(adapterType);
			if (adapter != null)
				return (T) adapter;
		}
		if (adapterType.isInstance(this))
			return (T) this;
		return super.getAdapter(adapterType);
	}
}
