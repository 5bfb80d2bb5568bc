// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter: serves the flexible-hierarchy viewers from one view model provider per presentation context.
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentationFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;

/**
 * The provider of a presentation context is made on first use and disposed with the context. A view
 * without a provider (createViewModelProvider gave null) gets no children, no proxy and no columns,
 * and its input is the element itself. Labels come from the nodes (see IVMNode).
 */
@SuppressWarnings("restriction")
public abstract class AbstractVMAdapter implements IElementContentProvider, IModelProxyFactory, IColumnPresentationFactory, IViewerInputProvider {

	private final Map<IPresentationContext, IVMProvider> fViewModelProviders = new HashMap<>();
	private boolean fDisposed;

	/** The view model of the given view, or null when this adapter has none for it. */
	protected abstract IVMProvider createViewModelProvider(IPresentationContext context);

	public IVMProvider getVMProvider(final IPresentationContext context) {
		synchronized (fViewModelProviders) {
			if (fDisposed)
				return null;
			if (!fViewModelProviders.containsKey(context)) {
				fViewModelProviders.put(context, createViewModelProvider(context));
				context.addPropertyChangeListener(event -> {
					if (IPresentationContext.PROPERTY_DISPOSED.equals(event.getProperty())) {
						IVMProvider provider;
						synchronized (fViewModelProviders) {
							provider = fViewModelProviders.remove(context);
						}
						if (provider != null)
							provider.dispose();
					}
				});
			}
			return fViewModelProviders.get(context);
		}
	}

	/** The provider of the update's view; null after completing the update when there is none. */
	private IVMProvider getVMProvider(IViewerUpdate update) {
		IVMProvider provider = getVMProvider(update.getPresentationContext());
		if (provider == null)
			update.done();
		return provider;
	}

	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (IChildrenCountUpdate update : updates) {
			IVMProvider provider = getVMProvider(update);
			if (provider != null)
				provider.update(new IChildrenCountUpdate[] { update });
		}
	}

	@Override
	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate update : updates) {
			IVMProvider provider = getVMProvider(update);
			if (provider != null)
				provider.update(new IChildrenUpdate[] { update });
		}
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (IHasChildrenUpdate update : updates) {
			IVMProvider provider = getVMProvider(update);
			if (provider != null)
				provider.update(new IHasChildrenUpdate[] { update });
		}
	}

	@Override
	public void update(IViewerInputUpdate update) {
		IVMProvider provider = getVMProvider(update.getPresentationContext());
		if (provider != null) {
			provider.update(update);
		} else {
			update.setInputElement(update.getElement());
			update.done();
		}
	}

	@Override
	public IModelProxy createModelProxy(Object element, IPresentationContext context) {
		IVMProvider provider = getVMProvider(context);
		return provider != null ? provider.createModelProxy(element, context) : null;
	}

	@Override
	public IColumnPresentation createColumnPresentation(IPresentationContext context, Object element) {
		IVMProvider provider = getVMProvider(context);
		return provider != null ? provider.createColumnPresentation(context, element) : null;
	}

	@Override
	public String getColumnPresentationId(IPresentationContext context, Object element) {
		IVMProvider provider = getVMProvider(context);
		return provider != null ? provider.getColumnPresentationId(context, element) : null;
	}

	public void dispose() {
		IVMProvider[] providers;
		synchronized (fViewModelProviders) {
			fDisposed = true;
			providers = fViewModelProviders.values().toArray(new IVMProvider[0]);
			fViewModelProviders.clear();
		}
		for (IVMProvider provider : providers)
			if (provider != null)
				provider.dispose();
	}
}
