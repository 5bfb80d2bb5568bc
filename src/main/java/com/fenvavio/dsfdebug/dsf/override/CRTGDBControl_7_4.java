/*
 * Replaces the GDB 7.4 control service so the launch runs CRTFinalLaunchSequence and the MI
 * command threads read GDB's error output from the CRT backend process. startCommandProcessing
 * builds the Tx, Rx and error threads that AbstractMIControl keeps in private fields, stores them
 * there through constructAndAssign, and starts them with invokeMethod only after all three exist.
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
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl_7_4;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * GDB control service that uses the CRT final launch sequence and starts the MI
 * command threads with the error stream of the CRT backend process.
 */
@SuppressWarnings("restriction")
public class CRTGDBControl_7_4 extends GDBControl_7_4 {

	public CRTGDBControl_7_4(DsfSession session, ILaunchConfiguration config, CommandFactory factory) {
		super(session, config, factory);
	}

	/**
	 * Finds the nested class of AbstractMIControl whose simple name matches className ignoring
	 * case, builds it from this control and arg, writes it into the private field fieldName and
	 * returns it; throws ClassNotFoundException when no nested class matches.
	 */
	private Object constructAndAssign(String fieldName, String className, Class<?> clazz, Object arg) throws Exception {
		Class<?>[] classes = AbstractMIControl.class.getDeclaredClasses();
		for (Class<?> classe : classes) {
			if (classe.getSimpleName().equalsIgnoreCase(className) == false)
				continue;
			// A nested class that is not static takes its enclosing AbstractMIControl as the first
			// constructor parameter, so this is passed ahead of arg.
			Constructor<?> constructor = classe.getConstructor(AbstractMIControl.class, clazz);
			constructor.setAccessible(true);
			Object newInstance = constructor.newInstance(this, arg);

			Field field = AbstractMIControl.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(this, newInstance);
			return newInstance;
		}
		throw new ClassNotFoundException(String.format("constructAndAssign: Unable to find class %s", className));
	}

	@Override
	protected Sequence getCompleteInitializationSequence(Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		return new CRTFinalLaunchSequence(getSession(), attributes, rm);
	}

	private void invokeMethod(Object target, String methodName) throws Exception {
		Method method = target.getClass().getMethod(methodName);
		method.setAccessible(true);
		method.invoke(target);
	}

	/**
	 * Creates the private Tx, Rx and error threads of AbstractMIControl through reflection and starts them.
	 */
	@Override
	@SuppressWarnings("nls")
	protected void startCommandProcessing(InputStream inStream, OutputStream outStream) {

		  try {
			Object tx = constructAndAssign("fTxThread", "TxThread", OutputStream.class, outStream);
			Object rx = constructAndAssign("fRxThread", "RxThread", InputStream.class, inStream);
			CRTGdbBackend backend = this.getServicesTracker().getService(CRTGdbBackend.class);

			// If no CRTGdbBackend service is registered, backend is null and this throws, which is
			// reported below.
			Object err = constructAndAssign("fErrorThread", "ErrorThread", InputStream.class, backend.getProcess().getErrorStream());
			// Threads start only after all three are built and assigned, so a failed construction
			// leaves none of them started.
			invokeMethod(tx,"start");
			invokeMethod(rx,"start");
			invokeMethod(err,"start");
			
		} catch (Exception e) {
			// Failures are reported, not rethrown, so startCommandProcessing returns normally even
			// when threads were not started.
			Activator.getDefault().reportException(e);
		}
	}

}
