// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.DefaultVMModelProxyStrategy: the model proxy of a view model provider for one root element.
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.provisional.AbstractModelProxy;
import org.eclipse.jface.viewers.Viewer;

/**
 * The delta of an event starts at the root node's delta; each child node that (or whose
 * descendants) has delta flags for the event adds its deltas, then the same is done below each
 * delta it added for its own elements. Installing the proxy posts a ModelProxyInstalledEvent that
 * only this proxy handles.
 */
@SuppressWarnings("restriction")
public class DefaultVMModelProxyStrategy extends AbstractModelProxy implements IVMModelProxy {

	private final AbstractVMProvider fProvider;
	private final Object fRootElement;

	public DefaultVMModelProxyStrategy(AbstractVMProvider provider, Object rootElement) {
		fProvider = provider;
		fRootElement = rootElement;
	}

	@Override
	public Object getRootElement() {
		return fRootElement;
	}

	@Override
	public void installed(Viewer viewer) {
		super.installed(viewer);
		final ModelProxyInstalledEvent event = new ModelProxyInstalledEvent(this, viewer, fRootElement);
		try {
			fProvider.getExecutor().execute(() -> fProvider.handleEvent(event));
		} catch (RejectedExecutionException e) {
			// the session is over: nothing to show
		}
	}

	@Override
	public boolean isDeltaEvent(Object event) {
		if (event instanceof ModelProxyInstalledEvent && ((ModelProxyInstalledEvent) event).getModelProxy() != this)
			return false;
		IRootVMNode rootNode = fProvider.getRootVMNode();
		return rootNode != null && rootNode.isDeltaEvent(fRootElement, event) && hasDeltaFlags(rootNode, event);
	}

	private boolean hasDeltaFlags(IVMNode node, Object event) {
		if (node.getDeltaFlags(event) != IModelDelta.NO_CHANGE)
			return true;
		for (IVMNode childNode : fProvider.getChildVMNodes(node))
			if (hasDeltaFlags(childNode, event))
				return true;
		return false;
	}

	@Override
	public void createDelta(final Object event, final DataRequestMonitor<IModelDelta> rm) {
		final IRootVMNode rootNode = fProvider.getRootVMNode();
		rootNode.createRootDelta(fRootElement, event, new DataRequestMonitor<VMDelta>(fProvider.getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				final VMDelta rootDelta = getData();
				buildChildDeltas(rootNode, event, rootDelta, new RequestMonitor(fProvider.getExecutor(), null) {
					@Override
					protected void handleCompleted() {
						// what the nodes could build is fired, also when some failed
						rm.setData(rootDelta.getRootDelta());
						rm.done();
					}
				});
			}
		});
	}

	/** Builds the deltas below the parent's; a parent that is expanded or has a child selected or expanded gets its child count. */
	private void buildChildDeltas(IVMNode parentNode, final Object event, final VMDelta parentDelta, final RequestMonitor rm) {
		final Executor executor = fProvider.getExecutor();
		IVMNode[] childNodes = fProvider.getChildVMNodes(parentNode);
		final CountingRequestMonitor crm = new CountingRequestMonitor(executor, null) {
			@Override
			protected void handleCompleted() {
				int flags = parentDelta.getFlags();
				for (VMDelta delta : parentDelta.getChildDeltas())
					flags |= delta.getFlags() & (IModelDelta.SELECT | IModelDelta.EXPAND);
				if ((flags & (IModelDelta.SELECT | IModelDelta.EXPAND)) == 0) {
					rm.done();
					return;
				}
				fProvider.getChildElements(parentDelta.getElement(), parentDelta.getElementPath(), parentDelta.getRootDelta().getElement(),
						new DataRequestMonitor<List<Object>>(executor, rm) {
							@Override
							protected void handleSuccess() {
								parentDelta.setChildCount(getData().size());
								rm.done();
							}
						});
			}
		};
		int count = 0;
		for (int i = 0; i < childNodes.length; i++) {
			final IVMNode childNode = childNodes[i];
			if (!hasDeltaFlags(childNode, event))
				continue;
			count++;
			childNode.buildDelta(event, parentDelta, i == 0 ? 0 : -1, new RequestMonitor(executor, null) {
				@Override
				protected void handleCompleted() {
					CountingRequestMonitor childrenCrm = new CountingRequestMonitor(executor, crm);
					int childCount = 0;
					for (VMDelta delta : parentDelta.getChildDeltas()) {
						if (delta.getElement() instanceof IVMContext && ((IVMContext) delta.getElement()).getVMNode() == childNode) {
							childCount++;
							buildChildDeltas(childNode, event, delta, childrenCrm);
						}
					}
					childrenCrm.setDoneCount(childCount);
				}
			});
		}
		crm.setDoneCount(count);
	}

	@Override
	public void dispose() {
		super.dispose();
		fProvider.removeModelProxy(this);
	}
}
