package com.fenvavio.dsfdebug.peripheral.model;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * DSF service giving the peripherals of a target.
 */
public interface IPeripheral extends IDsfService {

	/**
	 * A peripheral or memory instance of the target.
	 */
	public interface IPeripheralDMContext extends IDMContext {
		/** Size of the instance in bytes */
		long getLength();
	}

	/**
	 * The peripherals of the container, sorted.
	 */
	void getPeripherals(IRunControl.IContainerDMContext ctx, DataRequestMonitor<IPeripheralDMContext[]> rm);

	void getPeripheralData(IPeripheralDMContext dmc, DataRequestMonitor<IPeripheralDMContext> rm);
}
