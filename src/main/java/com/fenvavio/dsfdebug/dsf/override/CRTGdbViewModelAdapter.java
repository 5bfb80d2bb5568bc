/*
 * Replaces the GDB view model adapter so that the peripheral view gets a PeripheralVMProvider,
 * built from this adapter, its presentation context and the session, while every other
 * presentation context is still served by the GDB base adapter.
 */
package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.dsfdebug.peripheral.model.PeripheralVMProvider;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.SteppingController;
import org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.GdbViewModelAdapter;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

/**
 * Override the GdbViewModelAdapter for peripheral support
 */
@SuppressWarnings("restriction")
public class CRTGdbViewModelAdapter extends GdbViewModelAdapter {

	public CRTGdbViewModelAdapter(DsfSession session,
			SteppingController steppingController) {
		super(session, steppingController);
	}
	
	/**
	 * Create peripheral provider if we are talking about them
	 */
    @Override
	protected IVMProvider createViewModelProvider(IPresentationContext presentationContext) {
    	// The ID must match exactly, and calling equals on the literal also copes with a null
    	// context ID by returning false.
    	if ("PeripheralView".equals(presentationContext.getId()))
			return new PeripheralVMProvider(this, presentationContext, getSession());
    	else {
			return super.createViewModelProvider(presentationContext);
    	}
			
    }
    
}
