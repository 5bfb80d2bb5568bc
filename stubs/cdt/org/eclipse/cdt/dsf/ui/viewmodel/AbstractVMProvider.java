// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider: a view model as a tree of nodes, with its model proxies.
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.jface.viewers.TreePath;

/**
 * The children of an element are the elements of its node's child nodes, joined in order; an
 * element that is no context of this provider's nodes (the viewer input, a launch) stands for the
 * root node. All requests run on getExecutor(). Events given to handleEvent() become deltas of the
 * model proxies they concern.
 */
@SuppressWarnings("restriction")
public abstract class AbstractVMProvider implements IVMProvider {

	private final AbstractVMAdapter fAdapter;
	private final IPresentationContext fPresentationContext;
	private IRootVMNode fRootNode;
	private final Map<IVMNode, IVMNode[]> fChildNodesMap = new HashMap<>();
	private final List<IVMModelProxy> fModelProxies = new CopyOnWriteArrayList<>();
	private boolean fDisposed;

	public AbstractVMProvider(AbstractVMAdapter adapter, IPresentationContext presentationContext) {
		fAdapter = adapter;
		fPresentationContext = presentationContext;
	}

	/** The executor the nodes' requests and the deltas run on. */
	public abstract Executor getExecutor();

	@Override
	public AbstractVMAdapter getVMAdapter() {
		return fAdapter;
	}

	@Override
	public IPresentationContext getPresentationContext() {
		return fPresentationContext;
	}

	protected void setRootNode(IRootVMNode rootNode) {
		fRootNode = rootNode;
	}

	@Override
	public IRootVMNode getRootVMNode() {
		return fRootNode;
	}

	/** Appends the child nodes to those of the parent node. */
	public synchronized void addChildNodes(IVMNode parentNode, IVMNode[] childNodes) {
		IVMNode[] old = getChildVMNodes(parentNode);
		IVMNode[] all = Arrays.copyOf(old, old.length + childNodes.length);
		System.arraycopy(childNodes, 0, all, old.length, childNodes.length);
		fChildNodesMap.put(parentNode, all);
	}

	@Override
	public synchronized IVMNode[] getChildVMNodes(IVMNode node) {
		IVMNode[] childNodes = fChildNodesMap.get(node);
		return childNodes != null ? childNodes : new IVMNode[0];
	}

	/** The node of one of this provider's contexts, else the root node. */
	protected IVMNode getNodeForElement(Object element) {
		if (element instanceof IVMContext && ((IVMContext) element).getVMNode().getVMProvider() == this)
			return ((IVMContext) element).getVMNode();
		return getRootVMNode();
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (IHasChildrenUpdate update : updates)
			collectChildren(update, children -> update.setHasChilren(!children.isEmpty()));
	}

	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (IChildrenCountUpdate update : updates)
			collectChildren(update, children -> update.setChildCount(children.size()));
	}

	@Override
	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate update : updates)
			collectChildren(update, children -> {
				int end = Math.min(children.size(), update.getOffset() + update.getLength());
				for (int i = update.getOffset(); i < end; i++)
					update.setChild(children.get(i), i);
			});
	}

	/** On the executor, gets the children of the update's element, then fills and completes the update. */
	private void collectChildren(final IViewerUpdate update, final Consumer<List<Object>> fill) {
		try {
			getExecutor().execute(() -> getChildElements(update.getElement(), update.getElementPath(), update.getViewerInput(),
					new DataRequestMonitor<List<Object>>(getExecutor(), null) {
						@Override
						protected void handleCompleted() {
							if (!update.isCanceled())
								fill.accept(getData());
							update.done();
						}
					}));
		} catch (RejectedExecutionException e) {
			update.done();
		}
	}

	/** The elements of every child node of the element's node, joined; runs on the executor. */
	void getChildElements(Object element, TreePath path, Object viewerInput, final DataRequestMonitor<List<Object>> rm) {
		final IVMNode[] childNodes = getChildVMNodes(getNodeForElement(element));
		final List<List<Object>> parts = new ArrayList<>();
		final CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				List<Object> children = new ArrayList<>();
				for (List<Object> part : parts)
					children.addAll(part);
				rm.done(children);
			}
		};
		for (IVMNode childNode : childNodes) {
			final List<Object> part = new ArrayList<>();
			parts.add(part);
			childNode.update(new IChildrenUpdate[] { new VMChildrenUpdate(fPresentationContext, element, path, viewerInput,
					new DataRequestMonitor<List<Object>>(getExecutor(), null) {
						@Override
						protected void handleCompleted() {
							// a node that fails shows no elements
							if (isSuccess())
								part.addAll(getData());
							crm.done();
						}
					}) });
		}
		crm.setDoneCount(childNodes.length);
	}

	@Override
	public void update(IViewerInputUpdate update) {
		update.setInputElement(update.getElement());
		update.done();
	}

	@Override
	public IColumnPresentation createColumnPresentation(IPresentationContext context, Object element) {
		return null;
	}

	@Override
	public String getColumnPresentationId(IPresentationContext context, Object element) {
		return null;
	}

	/** A proxy for a root element: the viewer input, or a launch. This provider's own contexts get none, their root's proxy covers them. */
	@Override
	public IModelProxy createModelProxy(Object element, IPresentationContext context) {
		if (isDisposed() || getNodeForElement(element) != getRootVMNode())
			return null;
		IVMModelProxy proxy = createModelProxyStrategy(element);
		fModelProxies.add(proxy);
		return proxy;
	}

	protected IVMModelProxy createModelProxyStrategy(Object rootElement) {
		return new DefaultVMModelProxyStrategy(this, rootElement);
	}

	public List<IVMModelProxy> getActiveModelProxies() {
		return fModelProxies;
	}

	void removeModelProxy(IVMModelProxy proxy) {
		fModelProxies.remove(proxy);
	}

	/** Fires the delta of the event to each model proxy it concerns; runs on the executor. */
	public void handleEvent(Object event) {
		for (final IVMModelProxy proxy : fModelProxies) {
			if (proxy.isDisposed() || !proxy.isDeltaEvent(event))
				continue;
			proxy.createDelta(event, new DataRequestMonitor<IModelDelta>(getExecutor(), null) {
				@Override
				protected void handleCompleted() {
					if (isSuccess() && !proxy.isDisposed())
						proxy.fireModelChanged(getData());
				}
			});
		}
	}

	public synchronized boolean isDisposed() {
		return fDisposed;
	}

	@Override
	public void dispose() {
		List<IVMNode> nodes = new ArrayList<>();
		synchronized (this) {
			fDisposed = true;
			if (fRootNode != null)
				nodes.add(fRootNode);
			for (IVMNode[] childNodes : fChildNodesMap.values())
				nodes.addAll(Arrays.asList(childNodes));
			fChildNodesMap.clear();
		}
		for (IVMModelProxy proxy : fModelProxies)
			proxy.dispose();
		for (IVMNode node : nodes)
			node.dispose();
	}
}
