// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.ModelProxyInstalledEvent: posted to the nodes when a viewer has installed a model proxy.
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;
import org.eclipse.jface.viewers.Viewer;

@SuppressWarnings("restriction")
public class ModelProxyInstalledEvent {

	private final IModelProxy fProxy;
	private final Viewer fViewer;
	private final Object fRootElement;

	public ModelProxyInstalledEvent(IModelProxy proxy, Viewer viewer, Object rootElement) {
		fProxy = proxy;
		fViewer = viewer;
		fRootElement = rootElement;
	}

	public IModelProxy getModelProxy() {
		return fProxy;
	}

	public Viewer getViewer() {
		return fViewer;
	}

	public Object getRootElement() {
		return fRootElement;
	}
}
