/*
 * Registers a DSF service in a debug session that listens to the GDB command control and to
 * session service events, while ignoring every event and cache flush it receives. Setup runs in
 * doInitialize only after the base initialization succeeds, and shutdown undoes each setup step
 * before handing off to the base shutdown.
 */
package com.fenvavio.dsfdebug.peripheral.model;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.osgi.framework.BundleContext;

public class CRTPeripheral extends AbstractDsfService implements 
    IEventListener,
    ICachingService {
	
	
    /**
     * Set in doInitialize and read in shutdown, so shutdown relies on an earlier successful
     * initialize.
     */
    IGDBControl fCommandControl;

	public CRTPeripheral(DsfSession session) {
		super(session);
	}
	
    private void doInitialize(RequestMonitor monitor) {
        fCommandControl = getServicesTracker().getService(IGDBControl.class);

        fCommandControl.addEventListener(this);

        getSession().addServiceEventListener(this, null);

        register(new String[]{ CRTPeripheral.class.getName() }, new Hashtable<String,String>());
        monitor.done();
    }
    
    @Override
    protected BundleContext getBundleContext() {
        return null;
    }

	@Override
	public void eventReceived(Object output) {
	}

	@Override
	public void flushCache(IDMContext context) {
	}
	
	
	@Override
	public void shutdown(RequestMonitor requestMonitor) {
		fCommandControl.removeEventListener(this);
		getSession().removeServiceEventListener(this);
		unregister();
		super.shutdown(requestMonitor);
	}

	@Override
	public void initialize(final RequestMonitor requestMonitor) {
        // Overriding handleSuccess keeps the wrapper from completing requestMonitor on success, so
        // doInitialize completes it instead; a failure still reaches requestMonitor.
        super.initialize(
            new RequestMonitor(getExecutor(), requestMonitor) {
                @Override
                protected void handleSuccess() {
                    doInitialize(requestMonitor);
                }
            });
	}

}
