/*
 * Makes launch completion run CRTFinalLaunchSequence, and builds the base class's private
 * transmit, receive and error threads by reflection. Each thread is created by constructAndAssign,
 * stored in the matching private field of AbstractMIControl, then started through invokeMethod.
 */
package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.dsfdebug.Activator;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl_7_2;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

@SuppressWarnings("restriction")
public class CRTGDBControl_7_2 extends GDBControl_7_2
{
	/**
	 * Constructor
	 */
	public CRTGDBControl_7_2(DsfSession session, ILaunchConfiguration config, CommandFactory commandFactory)
	{
		super(session, config, commandFactory);
	}

	/**
	 * We want to insert steps for CRT into our inherited execution order
	 */
	@Override
	protected Sequence getCompleteInitializationSequence(Map<String, Object> attributes, RequestMonitorWithProgress rm)
	{
		// A new sequence is built over this service's session, so the CRT steps join the top-level
		// launch order.
		return new CRTFinalLaunchSequence(getSession(), attributes, rm);
	}
	
	private Object constructAndAssign(String fieldName, String classType, Class<?> type, Object param) throws Exception
	{
		// Nested classes are matched by simple name, ignoring case; if none matches,
		// ClassNotFoundException is thrown.
		Class<?> classes[] = AbstractMIControl.class.getDeclaredClasses();
		for (int i=0; i<classes.length; i++)
		{
			Activator.getDefault().trace(classes[i].getSimpleName());
			if (classes[i].getSimpleName().equalsIgnoreCase(classType))
			{
				// An inner class constructor takes its outer instance first, so the lookup asks
				// for (AbstractMIControl, type) and newInstance passes this.
				Constructor<?> ctor = classes[i].getConstructor(AbstractMIControl.class, type);
				ctor.setAccessible(true);
				Object v = ctor.newInstance(this, param);
				
				Field f = AbstractMIControl.class.getDeclaredField(fieldName);
				f.setAccessible(true);
				f.set(this, v);
				return v;
			}
		}
		
		throw new ClassNotFoundException(String.format("constructAndAssign: Unable to find class %s", classType));		
	}
	
	private void invokeMethod(Object target, String methodName) throws Exception
	{
		// getMethod finds only public no-argument methods.
		Method method = target.getClass().getMethod(methodName);
		method.setAccessible(true);
		method.invoke(target);
		

	}
    /**
     * Creates the private transmit, receive and error threads of the base class
     * by reflection and starts them.
     */
	@Override
	@SuppressWarnings("deprecation")
	protected void startCommandProcessing(InputStream inputStream, OutputStream outputStream) 
	{
		try
		{
			// Perform assignment to private thread fields
			Object tx = constructAndAssign("fTxThread", "TxThread", OutputStream.class, outputStream);
			Object rx = constructAndAssign("fRxThread", "RxThread", InputStream.class, inputStream);

			CRTGdbBackend backend = getServicesTracker().getService(CRTGdbBackend.class);
			// The error thread reads the error stream of the process held by the CRTGdbBackend
			// service.
			Object err = constructAndAssign("fErrorThread", "ErrorThread", InputStream.class, backend.getProcess().getErrorStream());

			// Start the threads
			invokeMethod(tx, "start");
			// Starting waits until all three fields are set, so a failure while constructing
			// starts no thread.
			invokeMethod(rx, "start");
			invokeMethod(err, "start");
		}
		catch(Exception ex)
		{
			// Failures are reported, not rethrown, so the method returns normally.
			Activator.getDefault().reportException(ex);
		}
	}
}
