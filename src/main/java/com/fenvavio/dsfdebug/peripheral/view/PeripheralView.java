/*
 * Debug view that shows peripherals in a variables-style tree with a check box on each row and
 * keeps that tree current. createViewer registers the view for debug events and memory block
 * changes with the debug plugin, and dispose unregisters both. A model-specific event from a
 * peripheral memory block, or the removal of memory blocks, schedules refreshUIjob, which
 * refreshes the viewer on the UI thread. On removal the view also finds PeripheralService through
 * the first peripheral block's session and passes it the removed blocks.
 */
package com.fenvavio.dsfdebug.peripheral.view;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.peripheral.memory.PeripheralMemoryBlockExtension;
import com.fenvavio.dsfdebug.peripheral.model.PeripheralService;

import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.IMemoryBlockListener;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.internal.ui.views.registers.RegistersViewMessages;
import org.eclipse.debug.internal.ui.views.variables.VariablesView;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.progress.UIJob;

public class PeripheralView extends VariablesView implements IMemoryBlockListener,
        IDebugEventSetListener {
    public static final String CONTEXT_ID = "PeripheralView";
    /**
     * Background UI job to update the view if there are relevant changes
     */
    private UIJob refreshUIjob = new UIJob(PeripheralView.class.getSimpleName()
            + "#refreshUIjob") {
        @Override
        public IStatus runInUIThread(IProgressMonitor monitor) {
            getViewer().refresh();
            return Status.OK_STATUS;
        }
    };

    public PeripheralView() {
        // A system job is kept out of the progress views, so frequent refreshes stay invisible to
        // the user.
        refreshUIjob.setSystem(true);
    }

    /**
     * Start listening for debug events
     */
    private void addDebugEventListener() {
        DebugPlugin.getDefault().addDebugEventListener(this);
    }

    /**
     * Start listening for changes to the Peripherals added to this view.
     */
    private void addMemoryBlockListener() {
        DebugPlugin.getDefault().getMemoryBlockManager().addListener(this);
    }

    @Override
    protected void configureToolBar(final IToolBarManager tbm) {
        super.configureToolBar(tbm);
        // Named separators give contributed toolbar actions group ids to attach to.
        tbm.add(new Separator("emptyRegisterGroup"));
        tbm.add(new Separator("registerGroup"));
    }

    @Override
    public Viewer createViewer(Composite parent) {
        // The viewer is created by the superclass first, so it exists before any listener callback
        // can schedule a refresh.
        Viewer v = super.createViewer(parent);
        addMemoryBlockListener();
        addDebugEventListener();
        initStates(getMemento());
        return v;
    }

    @Override
    public void dispose() {
        // Listeners are removed before the superclass tears down the viewer, so no refresh is
        // scheduled against a disposed view.
        removeDebugEventListener();
        removeMemoryBlockListener();
        super.dispose();
    }

    @Override
    protected String getDetailPanePreferenceKey() {
        // Reuses the Registers view's key, so this view shares that view's stored detail pane
        // orientation.
        return "Registers.detail.orientation";
    }

    @Override
    protected String getHelpContextId() {
        return "org.eclipse.debug.ui.registers_view_context";
    }

    @Override
    protected String getPresentationContextId() {
        // Presentation context id that model adapters see for this view's content.
        return CONTEXT_ID;
    }

    @Override
    protected String getToggleActionLabel() {
        return RegistersViewMessages.RegistersView_0;
    }

    @Override
    protected int getViewerStyle() {
        // VIRTUAL creates tree items lazily as they scroll into view, and CHECK adds a check box
        // to each row.
        return SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.CHECK;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.IDebugEventSetListener#handleDebugEvents(org. eclipse.debug.core.DebugEvent[])
     */
    @Override
    public void handleDebugEvents(DebugEvent[] events) {
        for (int i = 0; i < events.length; i++) {
            // Only model-specific events whose source is a peripheral memory block trigger a
            // refresh; each match schedules the same job again.
            if ((events[i].getKind() == DebugEvent.MODEL_SPECIFIC)
                    && (events[i].getSource() instanceof PeripheralMemoryBlockExtension)) {
                refresh();
            }
        }

    }

    /**
     * Hook for restoring the view state; currently does nothing.
     */
    private void initStates(IMemento memento) {
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.IMemoryBlockListener#memoryBlocksAdded(org. eclipse.debug.core.model.IMemoryBlock[])
     */
    @Override
    public void memoryBlocksAdded(IMemoryBlock[] memoryBlocks) {
    }
    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.IMemoryBlockListener#memoryBlocksRemoved(org .eclipse.debug.core.model.IMemoryBlock[])
     */
    @Override
    public void memoryBlocksRemoved(IMemoryBlock[] memoryBlocks) {
        // Stays null when no removed block is a peripheral block; then nothing is passed to the
        // service, but the view still refreshes.
        PeripheralService ps = null;
        for (int i = 0; i < memoryBlocks.length; i++) {
            if (!(memoryBlocks[i] instanceof PeripheralMemoryBlockExtension)) {
                continue;
            }
            PeripheralMemoryBlockExtension pmbe = (PeripheralMemoryBlockExtension) memoryBlocks[i];
            Activator.getDefault().trace("Removed:" + pmbe.getExpression());
            // The service is reached through the block's retrieval, whose DSF session id selects
            // the matching service.
            DsfMemoryBlockRetrieval mbr = (DsfMemoryBlockRetrieval) pmbe.getMemoryBlockRetrieval();
            DsfSession dsfSession = mbr.getSession();
            // The tracker exists only for this lookup and is disposed right after getService.
            DsfServicesTracker dsfServicesTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), dsfSession.getId());
            ps = dsfServicesTracker.getService(PeripheralService.class);
            dsfServicesTracker.dispose();
            // Only the first peripheral block is used to find the service, and the whole removed
            // array, including any non-peripheral blocks, is then passed to it.
            break;
        }
        if (ps != null) ps.removeMemoryBlock(memoryBlocks);
        refresh();
    }

    /**
     * Triggers the UI job which refreshes the view.
     */
    private void refresh() {
        // Scheduling the same job instance means a burst of events leads to fewer viewer refreshes
        // than events.
        refreshUIjob.schedule();
    }

    /**
     * Stop listening for debug events
     */
    private void removeDebugEventListener() {
        DebugPlugin.getDefault().removeDebugEventListener(this);
    }

    /**
     * Stop listening for changes to the peripherals added to this view.
     */
    private void removeMemoryBlockListener() {
        DebugPlugin.getDefault().getMemoryBlockManager().removeListener(this);
    }

    /**
     * Save the view state
     */
    @Override
    public void saveState(IMemento memento) {
        // Delegates entirely to the superclass, so no peripheral-specific state is stored.
        super.saveState(memento);
    }

    /**
     * Save the viewer state
     */
    @Override
    public void saveViewerState(IMemento memento) {
        super.saveViewerState(memento);
    }
}
