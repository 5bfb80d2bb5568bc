/*
 * Lists the target's peripheral and memory instances as DSF data-model contexts and shows or hides
 * each one as a memory block in the platform Memory view. getPeripherals asks the stub data
 * service for its info database and queues a peripheral-list command; the reply is merged with the
 * database's instances into sorted PeripheralDMContext objects, which are also kept in
 * peripheralDMContexts. When a context's enabled flag changes, displayPeripheral routes to
 * handleDisplayPeripheral, which schedules a background job that either adds a memory block with a
 * default rendering or removes the matching block. initialize must finish before any request,
 * because doInitialize is where the command control, command factory and stub data service are
 * looked up.
 */
package com.fenvavio.dsfdebug.peripheral.model;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.TargetConfigDatabase;
import com.fenvavio.debugcommon.emulator.NXPLaunchConfigUtils;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterDisplayPeripheralListInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterEntry;
import com.fenvavio.dsfdebug.dsf.override.CRTCommandFactory;
import com.fenvavio.dsfdebug.dsf.services.StubDataService;
import com.fenvavio.dsfdebug.dsf.services.StubInfoDatabase;
import com.fenvavio.dsfdebug.peripheral.memory.PeripheralMemoryBlockExtension;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralInstance;
import com.fenvavio.utils.general.Reporter;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IMemoryBlockListener;
import org.eclipse.debug.core.IMemoryBlockManager;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.internal.ui.DebugUIMessages;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.views.memory.MemoryViewUtil;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingContainer;
import org.eclipse.debug.ui.memory.IMemoryRenderingSite;
import org.eclipse.debug.ui.memory.IMemoryRenderingType;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.BundleContext;

public class PeripheralService extends AbstractDsfService implements IPeripheral, IMemoryBlockListener {
    
    /**
     * Upper case because addMemBlock upper-cases the expression before testing for this prefix, so
     * both "0x" and "0X" are stripped.
     */
    private static final String HEX_PREFIX = "0X";
    /**
     * Parsed with Long.parseLong in the plain-retrieval path of addMemBlock, giving a fixed block
     * length of 128.
     */
    private static final String DEF_STR_LENGTH = "128";
    /**
     * Logged as a warning when the plain getMemoryBlock path hands back an extended block; the
     * block is still added.
     */
    private static final String ERROR_MESSAGE = "IMemoryBlockRetrieval returns IMemoryBlockExtension.  This may result in unexpected behavior.";
    
    public static final String FP_RENDERING_ID = "org.eclipse.cdt.debug.ui.memory.floatingpoint.FPRendering";
    public static final String HEXINTEGER_RENDERING_ID = "com.fenvavio.dsfdebug.render.hexinteger";
    public static final String HEXINT_RENDERING_ID = "org.eclipse.debug.ui.rendering.hexint";
    public static final String SIGNEDINT_RENDERING_ID = "org.eclipse.debug.ui.rendering.signedint";
    public static final String DISASSEMBLY_RENDERING_ID = "org.eclipse.cdt.debug.ui.rendering.disassembly";
    public static final String ASCI_RENDERING_ID = "org.eclipse.debug.ui.rendering.ascii";
    public static final String UNSIGNEDINT_RENDERING_ID = "org.eclipse.debug.ui.rendering.unsignedint";
    public static final String TRADITIONAL_RENDERING_ID = "org.eclipse.cdt.debug.ui.memory.traditional.TraditionalRendering";
    public static final String RAW_RENDERING_ID = "org.eclipse.debug.ui.rendering.raw_memory";
    /**
     * Used when a block created through the plain retrieval path is a
     * PeripheralMemoryBlockExtension.
     */
    public static final String PERIPHERAL_RENDERING_ID = "com.fenvavio.dsfdebug.peripheral.render.id";
    
    /**
     * Same value as PERIPHERAL_RENDERING_ID; used for non-memory instances in the
     * extended-retrieval path of addMemBlock.
     */
    private static final String PERIPHERAL_DEFAULT_RENDERING_ID = "com.fenvavio.dsfdebug.peripheral.render.id";
    
    /**
     * A peripheral or memory instance of the target, with its enabled state as the stub reported
     * it. Contexts are rebuilt on every request; two contexts of the same instance are equal.
     */
    public static class PeripheralDMContext extends AbstractDMContext implements IPeripheral.IPeripheralDMContext, Comparable<PeripheralDMContext> {
        private final PeripheralService fService;
        private final PeripheralInstance fInstance;
        /**
         * Mutable: setEnabled is called from the view's checkbox before displayPeripheral reads
         * it.
         */
        private boolean fEnabled;

        PeripheralDMContext(PeripheralService service, IDMContext[] parents, PeripheralInstance instance, StubRegisterEntry entry) {
            super(service, parents);
            fService = service;
            fInstance = instance;
            // An instance that has no entry in the stub's peripheral list counts as enabled.
            fEnabled = entry == null || entry.isEnabled();
        }

        public PeripheralInstance getPeripheralInstance() {
            return fInstance;
        }

        public String getName() {
            return fInstance.getID();
        }

        public String getAddress() {
            return fInstance.getAddressText();
        }

        public BigInteger getBigAddress() {
            return BigInteger.valueOf(fInstance.getBaseAddress());
        }

        public long getLength() {
            return fInstance.getSize();
        }

        public String getDescription() {
            return fInstance.getDescription();
        }

        public int getInstanceType() {
            return fInstance.getInstanceType();
        }

        public String getInstanceTypeName() {
            return fInstance.getInstanceTypeName();
        }

        public boolean isEnabled() {
            return fEnabled;
        }

        public void setEnabled(boolean enabled) {
            fEnabled = enabled;
        }

        /**
         * Opens the memory block of the peripheral in the window when enabled, else closes it.
         */
        public void displayPeripheral(IWorkbenchWindow wbw) {
            fService.handleDisplayPeripheral(wbw, this, isEnabled());
        }

        @Override
        public int compareTo(PeripheralDMContext other) {
            // Ordering by the instance's iID key; Arrays.sort in makePeripheralContexts relies on
            // it.
            return fInstance.compareTo(other.fInstance, PeripheralInstance.iID);
        }

        @Override
        public boolean equals(Object obj) {
            // baseEquals checks the class, session and parents first, so the cast only runs on
            // another PeripheralDMContext; the name then separates instances under the same
            // container.
            return baseEquals(obj) && getName().equals(((PeripheralDMContext) obj).getName());
        }

        @Override
        public int hashCode() {
            // Built from the same parts as equals, so equal contexts hash alike.
            return baseHashCode() + getName().hashCode();
        }

        @Override
        public String toString() {
            return baseToString() + ".peripheral[" + getName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private ICommandControlService fCommandControl;
    private CRTCommandFactory fCommandFactory;
    
    /**
     * Replaced by each successful getPeripherals; holds the array last returned to callers.
     */
    protected PeripheralDMContext[] peripheralDMContexts = null;
    
    protected StubDataService fStubDataService;
    private ILaunch launch;
    
    /**
     * Constructs the service.
     * @param session - Service's session object.
     * @param launch.  The launch object.
     */
    public PeripheralService(DsfSession session, ILaunch launch) {
        super(session);
        this.launch = launch;
    }
    
    /**
     * Picks the rendering to open: the primary type if its ID equals pref_render, otherwise a scan
     * of the default types that stops at a match or ends on the last one. For example, with a
     * preference of X and defaults [A, B], B is used; with no defaults no rendering is created.
     * The Memory view is shown in every case.
     */
    private void addDefaultRenderings( final IWorkbenchWindow wbw, final IMemoryBlock memoryBlock, final String pref_render)
    {
        String pref_rendering=pref_render;
        // Keeps the equals calls below from running on a null receiver.
        if (pref_rendering==null){pref_rendering=new String();}
        IMemoryRenderingType preferredType = null;
        IMemoryRenderingType primaryType = DebugUITools.getMemoryRenderingManager().getPrimaryRenderingType(memoryBlock);
        if(primaryType != null && pref_rendering.equals(primaryType.getId())) {
            // if same as pref_rendering, lets use it
            preferredType = primaryType;
        } 
        if(preferredType == null)
        {
            // Fall back to the last default type unless the preferred one is found
            IMemoryRenderingType[] defaultTypes = DebugUITools.getMemoryRenderingManager().getDefaultRenderingTypes(memoryBlock);
            for (IMemoryRenderingType memoryRenderingType : defaultTypes) {
                preferredType = memoryRenderingType;
                if (pref_rendering.equals(memoryRenderingType.getId())){
                    break;
                }
            }
        }
        try {
            if (preferredType!=null){
                // The rendering goes into the first rendering pane of the Memory view.
                createRenderingInContainer(wbw, memoryBlock, preferredType, "org.eclipse.debug.ui.MemoryView.RenderingViewPane.1");
            }
        } catch (CoreException e1) {
            // A failed rendering is only logged; the block stays added and the view is still
            // shown.
            DebugUIPlugin.log(e1);
        }
        showMemoryView(wbw);
    }

    /**
     * Memory instances always open with the traditional rendering.
     */
    private String getPreferredMemoryRenderingId() {
        return TRADITIONAL_RENDERING_ID;
    }

    /**
     * Adds a memory block for the instance and opens a rendering for it; returns true only when a
     * block was added. Every failure opens an error dialog and returns false instead of throwing.
     */
    private boolean addMemBlock(final IWorkbenchWindow wbw, PeripheralDMContext fPeripheral, IMemoryBlockRetrieval fMemoryBlockRetrieval) {
        String exp = fPeripheral.getPeripheralInstance().getID();
        try {
            if (fMemoryBlockRetrieval instanceof IMemoryBlockRetrievalExtension) {
                // retrieve memory using the memory block retrieval extension
                IMemoryBlockRetrievalExtension memRetrieval = (IMemoryBlockRetrievalExtension) fMemoryBlockRetrieval;
                // The instance ID is the expression, and the context is passed along so the
                // retrieval can resolve it.
                IMemoryBlockExtension memBlock = memRetrieval.getExtendedMemoryBlock(exp, fPeripheral);
                
                if (memBlock != null) {
                    IMemoryBlock[] memArray = new IMemoryBlock[] {memBlock};
                    DebugPlugin.getDefault().getMemoryBlockManager().addMemoryBlocks(memArray);
                    // Rendering is chosen by instance kind here: traditional for memory instances,
                    // the peripheral rendering for the rest.
                    addDefaultRenderings(wbw, memBlock, (fPeripheral.getPeripheralInstance().isMemoryInstance())?getPreferredMemoryRenderingId():PERIPHERAL_DEFAULT_RENDERING_ID);
                    return true;
                } else {
                    MemoryViewUtil.openError(DebugUIMessages.AddMemoryBlockAction_title,
                        DebugUIMessages.AddMemoryBlockAction_noMemoryBlock, null);
                    return false;
                }
            } else {
                // Without the extension the ID must be a hex address. For example "0x4000" becomes
                // "0X4000", then "4000", then 16384; an ID that is not hex throws
                // NumberFormatException and ends in the invalid-input dialog.
                exp = exp.toUpperCase();
                if (exp.startsWith(HEX_PREFIX)) {
                    exp = exp.substring(HEX_PREFIX.length());
                }

                BigInteger bigAddress = new BigInteger(exp, 16);
                // longValue keeps only the low 64 bits of the parsed value.
                long address = bigAddress.longValue();
                long len = Long.parseLong(DEF_STR_LENGTH);
            
                if (len <= 0) {
                    String message = DebugUIMessages.AddMemoryBlockAction_failed + "\n" //$NON-NLS-1$
                        + DebugUIMessages.AddMemoryBlockAction_input_invalid; 
                    MemoryViewUtil.openError(DebugUIMessages.AddMemoryBlockAction_title, message, null);
                    return false;
                } 
            
                // retrieve memory using the default memory retrieval
                IMemoryBlock memBlock = fMemoryBlockRetrieval.getMemoryBlock(address, len);
                
                
                if (memBlock instanceof IMemoryBlockExtension) {
                    Status status = new Status(IStatus.WARNING, DebugUIPlugin.getUniqueIdentifier(), 0, ERROR_MESSAGE, null);
                    Reporter.log(status);
                }
                
                if (memBlock != null) {
                    IMemoryBlock[] memArray = new IMemoryBlock[] {memBlock};
                    DebugPlugin.getDefault().getMemoryBlockManager().addMemoryBlocks(memArray);
                    // In this path the rendering is chosen by the returned block's type rather
                    // than by the instance kind.
                    addDefaultRenderings(wbw, memBlock, (memBlock instanceof PeripheralMemoryBlockExtension)?PERIPHERAL_RENDERING_ID:getPreferredMemoryRenderingId());
                    return true;
                } else {
                    MemoryViewUtil.openError(DebugUIMessages.AddMemoryBlockAction_title,
                        DebugUIMessages.AddMemoryBlockAction_noMemoryBlock, null);
                    return false;
                }
            }
        } catch (DebugException e) {
            MemoryViewUtil.openError(DebugUIMessages.AddMemoryBlockAction_title,
                DebugUIMessages.AddMemoryBlockAction_failed, e);
            return false;
        } catch (NumberFormatException e) {
            String message = DebugUIMessages.AddMemoryBlockAction_failed + "\n" //$NON-NLS-1$
                + DebugUIMessages.AddMemoryBlockAction_input_invalid; 
            MemoryViewUtil.openError(DebugUIMessages.AddMemoryBlockAction_title, message, null);
            return false;            
        }
    }
    
    private void addMemoryBlockListener() {
    }
    
    /**
     * The context itself serves as the peripheral data; no separate object is built.
     */
    private IPeripheral.IPeripheralDMContext createPeripheralData( PeripheralDMContext peripheral)
    {
        return peripheral;
    }
    /**
     * Creates and attaches a rendering only when the Memory view can be found; otherwise it does
     * nothing without reporting.
     */
    private void createRenderingInContainer(IWorkbenchWindow wbw, IMemoryBlock memoryBlock, IMemoryRenderingType primaryType, String containerID)  throws CoreException
    {
        IMemoryRenderingSite site = getRenderingSite(wbw);
        if (site!=null)
        {
            IMemoryRenderingContainer renderContainer = site.getContainer(containerID);
            IMemoryRendering rendering = primaryType.createRendering();
            rendering.init(renderContainer, memoryBlock);
            renderContainer.addMemoryRendering(rendering);
        }
    }
    /**
     * Runs after the base service has initialized. The cast requires the MI command control's
     * factory to be a CRTCommandFactory. The service is registered under both IPeripheral and its
     * own class name, so it can be looked up by either.
     */
    private void doInitialize(RequestMonitor requestMonitor)
    {
        fCommandControl = getServicesTracker().getService(ICommandControlService.class);
        fCommandFactory =  (CRTCommandFactory)getServicesTracker().getService(IMICommandControl.class).getCommandFactory();
        fStubDataService = getServicesTracker().getService(StubDataService.class);
        
        addMemoryBlockListener();
        register(new String[] { IPeripheral.class.getName(), PeripheralService.class.getName() }, new Hashtable<String,String>());
        requestMonitor.done();
    }
    
    
    /**
     * Completes rm with an error status under this plug-in's ID and the given code.
     */
    public void failRequest(RequestMonitor rm, int code, String message) {
        rm.setStatus(new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), code, message, null));
        rm.done();
    }
    
    protected BundleContext getBundleContext() {
        return Activator.getDefault().getBundle().getBundleContext();
    }
    /**
     * Answers synchronously: a PeripheralDMContext is its own data; any other context type
     * completes rm with error code 10002.
     */
    public void getPeripheralData(IPeripheralDMContext dmc, DataRequestMonitor<IPeripheralDMContext> rm)
    {
        assert dmc != null;
        if (dmc instanceof PeripheralDMContext) {
            rm.setData(createPeripheralData((PeripheralDMContext)dmc));
            rm.done();
        } 
        else
        {
            rm.setStatus(new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), 10002, "Unknown DM Context", null));
            rm.done();
        }
    }
    /**
     * The stub info request and the peripheral list command are issued together; their replies
     * come in that order, so the list is built from the database the stub data service holds by
     * then. Only the list command completes rm.
     */
    public void getPeripherals(final IRunControl.IContainerDMContext ctx, final DataRequestMonitor<IPeripheralDMContext[]> rm)
    {
        // This monitor has no parent, so a failed getInfoAll never reaches rm; the list handler
        // reads the database from the service instead of from this monitor.
        final DataRequestMonitor<StubInfoDatabase> monitor = new DataRequestMonitor<StubInfoDatabase>(getExecutor(), null);
        fStubDataService.getInfoAll(ctx, monitor);

        fCommandControl.queueCommand(
            fCommandFactory.createStubRegisterDisplayPeripheralList(ctx),
            new DataRequestMonitor<StubRegisterDisplayPeripheralListInfo>(getExecutor(), rm) {
                @Override
                protected void handleSuccess() {
                    // A failed list command skips this handler, and the parent rm receives the
                    // error.
                    rm.setData(makePeripheralContexts(ctx, fStubDataService.getStubInfoDatabase(), getData()));
                    rm.done();
                }
            });
    }

    
    /**
     * Finds the Memory view as a rendering site, returning null when the window is null, the view
     * is not open or any exception occurs. The one-element array lets the runnable pass its result
     * back out.
     */
    private IMemoryRenderingSite getRenderingSite(final IWorkbenchWindow wbw)
    {
        final IMemoryRenderingSite part[] = new IMemoryRenderingSite[1];
        part[0]=null;
        if (wbw != null) {
            try
            {
                // Look up the view on the UI thread when called from elsewhere
                Display display = Display.findDisplay(Thread.currentThread());
                if (display==null){
                    // syncExec blocks until the UI thread has looked up the view, so part[0] is
                    // set before it is returned.
                    Display.getDefault().syncExec(new Runnable(){
                        
                        public void run() {
                            part[0] = getRenderingSiteSafe(wbw);
                        }});
                }
                else
                {
                    part[0] = getRenderingSiteSafe(wbw);
                }
            }
            catch (Exception e){}
        }
        
        return part[0];
    }

    private IMemoryRenderingSite getRenderingSiteSafe(IWorkbenchWindow wbw) {
        // findView returns null when the Memory view is not open in the active page.
        return (IMemoryRenderingSite)wbw.getActivePage().findView("org.eclipse.debug.ui.MemoryView");
    }

    /**
     * Chooses the adapter by instance kind: memory instances ask for IMemoryBlockRetrieval,
     * peripherals ask for the PeripheralInstance adapter. It proceeds only if the result is an
     * IMemoryBlockRetrieval; otherwise nothing is shown and nothing is reported.
     */
    void handleDisplayPeripheral(final IWorkbenchWindow wbw, final PeripheralDMContext fPeripheral, final boolean enabled) {
        
        final PeripheralInstance inst = fPeripheral.getPeripheralInstance();
        Object adapter;
        if (inst.isMemoryInstance()){
            adapter = fPeripheral.getAdapter(IMemoryBlockRetrieval.class);
        }
        else
        {
            adapter = fPeripheral.getAdapter(PeripheralInstance.class);
        }
        if (adapter instanceof IMemoryBlockRetrieval) {
            final IMemoryBlockRetrieval finalRetrieval = (IMemoryBlockRetrieval)adapter;
            // Adding or removing runs in a background job named after the instance, so the caller
            // returns at once; the result of addMemBlock is discarded.
            Job displayViewJob = new Job(inst.getID()) {
                
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    if (enabled){
                        addMemBlock(wbw, fPeripheral, finalRetrieval);
                    }
                    else
                    {
                        removeMemoryBlock(wbw, fPeripheral);
                    }
                    return Status.OK_STATUS;
                }
            };
            // A system job is hidden from the progress UI.
            displayViewJob.setSystem(true);
            displayViewJob.schedule();
            try {
    
                // The target configuration is looked up by the launch's project attribute, which
                // defaults to an empty string when the attribute is absent.
                TargetConfig tc = TargetConfigDatabase.getDefault().findTargetConfig(launch.getLaunchConfiguration().getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""));
                // Reports the action with the peripheral name right after scheduling the job,
                // whether or not the job later succeeds; a CoreException here is only logged.
                NXPLaunchConfigUtils.doAnalytics("action.peripherals", fPeripheral.getName(), tc, launch.getLaunchConfiguration(), launch, new String[]{});
                
            } catch (CoreException e) {
                Reporter.log(e);
            }
            
        }
        
    }
    /**
     * Runs only the base initialization, without the lookups and registration in doInitialize.
     */
    protected void super_initialize(RequestMonitor requestMonitor) {
        super.initialize(new RequestMonitor(getExecutor(), requestMonitor));
    } 
    /**
     * Initialize the service.
     */
    @Override
    public void initialize(RequestMonitor requestMonitor) {
        // doInitialize runs only if base initialization succeeds; on failure the wrapping monitor
        // passes the error straight to requestMonitor.
        super.initialize(new RequestMonitor(getExecutor(), requestMonitor) {
            @Override
            protected void handleSuccess() {
                doInitialize(requestMonitor);
            }
        });
    }
    /**
     * Builds one context per instance in the stub database, not per entry in the command reply;
     * each instance takes its enabled state from the reply entry with the same ID. For example,
     * with instances [UART0, GPIO] and a reply listing only GPIO as disabled, UART0 is enabled and
     * GPIO is disabled. The array is then sorted by ID, and a null database gives an empty array.
     */
    private IPeripheral.IPeripheralDMContext[] makePeripheralContexts(IDMContext dmCtx, StubInfoDatabase peripheralDB, StubRegisterDisplayPeripheralListInfo info) {
        if (peripheralDB != null) {

            PeripheralInstance[] periphInsts = peripheralDB.getPeripheralInstances();
            // A database with no instances yields an empty array rather than null.
            if (periphInsts==null){ periphInsts = new PeripheralInstance[0]; }
            StubRegisterEntry[] peripList = info.getResult();
            peripheralDMContexts = new PeripheralDMContext[periphInsts.length];
            for (int i=0; i < peripheralDMContexts.length; i++) {
                StubRegisterEntry periphStubObj = StubRegisterEntry.findRegister(peripList, periphInsts[i].getID()); 
                peripheralDMContexts[i] = new PeripheralDMContext(this, new IDMContext[]{dmCtx}, periphInsts[i], periphStubObj);
            }
            Arrays.sort(peripheralDMContexts);
        }
        else
        {
            peripheralDMContexts = new PeripheralDMContext[0];
        }
        
        return peripheralDMContexts;
    }
    
    public void memoryBlocksAdded(IMemoryBlock[] memory) {
    }
    public void memoryBlocksRemoved(IMemoryBlock[] memory) {
        
    }
    public void removeMemoryBlock(IMemoryBlock[] memory) {
    }
    /**
     * Removes the first registered block that belongs to the peripheral and stops there.
     * Peripheral blocks are matched through compareWithExpression; other extended blocks are
     * matched by base address, and a block whose address cannot be read is skipped. Returns true
     * even when nothing matched.
     */
    private boolean removeMemoryBlock(final IWorkbenchWindow wbw, final PeripheralDMContext fPeripheral) {
        
        IMemoryBlockManager manager = DebugPlugin.getDefault().getMemoryBlockManager();
        IMemoryBlock[] memBlocks =  manager.getMemoryBlocks();
        
        for (IMemoryBlock memoryBlock : memBlocks) {
            IMemoryBlock removeBlock = null;
            if (memoryBlock instanceof PeripheralMemoryBlockExtension){
                PeripheralMemoryBlockExtension blk =(PeripheralMemoryBlockExtension)memoryBlock;
                if (blk.compareWithExpression(fPeripheral)){
                    removeBlock = memoryBlock;
                }
            }
            else if (memoryBlock instanceof IMemoryBlockExtension) {
                try{
                    IMemoryBlockExtension blk =(IMemoryBlockExtension)memoryBlock;
                    if (blk.getBigBaseAddress().equals(fPeripheral.getBigAddress())){
                        removeBlock = memoryBlock;
                    }
                }catch(Exception ex){}
            }
            
            if (removeBlock != null)
            {
                manager.removeMemoryBlocks(new IMemoryBlock[]{removeBlock});
                break;
            }
        }
        return true;
    }

    private void removeMemoryBlockListener() {
    }

    /**
     * UIJob runs on the UI thread, so it can be scheduled from the background display job. Any
     * failure to show the view, such as having no active page, is ignored.
     */
    private void showMemoryView(final IWorkbenchWindow wbw) {
        UIJob job = new UIJob(getClass().getSimpleName() + "#showMemoryView") { //$NON-NLS-1$
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                
                try {
                    wbw.getActivePage().showView("org.eclipse.debug.ui.MemoryView");
                } catch (Exception e) {
                }
                return Status.OK_STATUS;
            }
        };
        job.setSystem(true);
        job.schedule();
    } 
    
    
    @Override
    public void shutdown(RequestMonitor requestMonitor) {
        // Unregisters from the service registry before the base shutdown completes requestMonitor.
        unregister();
        removeMemoryBlockListener();
        super.shutdown(requestMonitor);
    }

}
