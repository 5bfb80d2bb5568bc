/*
 * Extends the base new-process launch sequence with one extra top-level step that looks up the GDB
 * control service, placed straight after "stepAddInferior". That step stores the service in a
 * field that stepRemoteConnection later reads to get the context for the target connection
 * sequence, so the initialization step must run before the connection step. The connection work is
 * delegated to a CRTTargetConnectionSequence. Cleanup disposes the service tracker before handing
 * over to the base cleanup.
 */
package com.fenvavio.dsfdebug.dsf.override;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence.Execute;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.DebugNewProcessSequence_7_2;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * New process sequence that adds an initialization step and uses the CRT target connection sequence.
 */
public class CRTDebugNewProcessSequence_7_2 extends DebugNewProcessSequence_7_2 {

    
    /**
     * The services tracker used to find the services we need
     */
    private DsfServicesTracker fTracker;
    
    private IDMContext fContext;
    private Map<String, Object> fAttributes;
    /**
     * Set only by the initialization step; stays null until that step has run.
     */
    private IGDBControl fCommandControl;
    
    /**
     * Used as the plugin ID of the error status reported when the control service is missing.
     */
    private static final String GdbPluginID = "org.eclipse.cdt.dsf.gdb";
    /** Constructor */
    public CRTDebugNewProcessSequence_7_2(DsfExecutor executor, boolean attach, IDMContext dmc, String file, Map<String, Object> attributes, final DataRequestMonitor<IDMContext> requestMonitor) {
        super(executor, attach, dmc, file, attributes, requestMonitor);
    
        fContext = dmc;
        fAttributes = attributes;
        
    }

    @Override
    protected String[] getExecutionOrder(String group) {
        
        if (GROUP_TOP_LEVEL.equals(group)) {
            List<String> order = new ArrayList<String>(Arrays.asList(super.getExecutionOrder(group)));
            // If "stepAddInferior" were absent, indexOf gives -1 and the new step goes in at index
            // 0, before every base step.
            order.add(order.indexOf("stepAddInferior")+1, "stepCRTDebugNewProcessSequence_7_2Initialize");
            return order.toArray(new String[order.size()]);
        }
        
        // Every group other than the top level gets null here, not the base class's order for that
        // group.
        return null;
    }
    
    protected Sequence getTargetConnectionSequence(DsfExecutor executor, IDMContext dmc,
            Map<String, Object> attributes, DataRequestMonitor<IDMContext> requestMonitor) {
        return new CRTTargetConnectionSequence(executor, dmc, attributes, requestMonitor);
    }
 
    
    /**
     * Sequence step to initialize the class attributes
     */
    @Execute
    public void stepCRTDebugNewProcessSequence_7_2Initialize(RequestMonitor rm) {
        // The tracker is bound to this launch's DSF session through the session ID of the context
        // passed to the constructor.
        fTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(),
                fContext.getSessionId());
        
        fCommandControl = fTracker.getService(IGDBControl.class);
        
        // A missing control service fails the step with an error status; the return keeps done
        // from being called twice.
        if ( (fCommandControl == null) ) {
            rm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, 
                                    "Cannot obtain control service", null)); //$NON-NLS-1$
            rm.done();
            return;
        }
 
        rm.done();
    }
    
	/**
	 * Sequence step to make the remote connection with the target.
	 */
	@Execute
    public void stepRemoteConnection(RequestMonitor rm) {
		// The wrapping monitor completes rm only when the whole connection sequence finishes.
		ImmediateExecutor.getInstance().execute(getTargetConnectionSequence(getExecutor(), fCommandControl.getContext(), fAttributes,
				new DataRequestMonitor<IDMContext>(getExecutor(), rm)));
	}
    
    
    
    @Execute
    @Override
    public void stepCleanupBaseSequence(RequestMonitor rm) {
        // Dispose of the services tracker before calling the base class
        if (fTracker != null) {
        	fTracker.dispose();
        }
        // Clearing the field means a repeated cleanup skips a second dispose.
        fTracker = null;
    
        // Now perform the base clean up
        super.stepCleanupBaseSequence(rm);
    }

}
