/*
 * Builds the step list of a DSF sequence by reflection. Public methods annotated Execute become
 * steps, and each is paired with the method whose RollBack annotation names it. getSteps walks
 * getExecutionOrder from the top-level group, expands nested groups depth-first and caches the
 * result. Each step invokes its method on the sequence with the request monitor, and adds the
 * sequence's progress monitor when the method declares that second parameter.
 */
package com.fenvavio.dsfdebug.dsf.override;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A ReflectionSequence whose @Execute steps may also take (RequestMonitor, IProgressMonitor): such a
 * step gets the progress monitor of the sequence.
 */
public abstract class CRTReflectionSequence extends ReflectionSequence {

	/**
	 * Built on the first getSteps call and returned unchanged after that.
	 */
	private Step[] fSteps;

	public CRTReflectionSequence(DsfExecutor executor, RequestMonitor rm) {
		super(executor, rm);
	}

	@Override
	public Step[] getSteps() {
		if (fSteps == null) {
			Map<String, Method> executeMethods = new HashMap<String, Method>();
			Map<String, Method> rollBackMethods = new HashMap<String, Method>();
			// getMethods lists only public methods, inherited ones included, so a non-public
			// annotated method is never found. Overloads share a name, so only one of them is kept
			// in each map.
			for (Method m : getClass().getMethods()) {
				if (m.isAnnotationPresent(Execute.class))
					executeMethods.put(m.getName(), m);
				// A rollback method is keyed by the step name in its annotation value, not by its
				// own method name.
				RollBack rollBack = m.getAnnotation(RollBack.class);
				if (rollBack != null)
					rollBackMethods.put(rollBack.value(), m);
			}
			List<Step> steps = new ArrayList<Step>();
			addSteps(GROUP_TOP_LEVEL, executeMethods, rollBackMethods, steps);
			fSteps = steps.toArray(new Step[steps.size()]);
		}
		return fSteps;
	}

	private void addSteps(String group, Map<String, Method> executeMethods, Map<String, Method> rollBackMethods, List<Step> steps) {
		String[] order = getExecutionOrder(group);
		if (order == null)
			throw new IllegalArgumentException("Unknown group in sequence: " + group); //$NON-NLS-1$
		for (String name : order) {
			// A group name is checked before a method name and is expanded in place. For example,
			// order {"a", "g"} with group "g" = {"b"} gives the steps a, b. A name that is neither
			// a group nor an Execute method makes the whole build fail.
			if (getExecutionOrder(name) != null)
				addSteps(name, executeMethods, rollBackMethods, steps);
			else if (executeMethods.containsKey(name))
				steps.add(new CRTReflectionStep(executeMethods.get(name), rollBackMethods.get(name)));
			else
				throw new IllegalArgumentException("Unknown step in sequence: " + name); //$NON-NLS-1$
		}
	}

	private class CRTReflectionStep extends Step {
		private final Method fExecute;
		private final Method fRollBack;

		CRTReflectionStep(Method execute, Method rollBack) {
			fExecute = execute;
			fRollBack = rollBack;
		}

		@Override
		public void execute(RequestMonitor rm) {
			invoke(fExecute, rm);
		}

		@Override
		public void rollBack(RequestMonitor rm) {
			// A step with no rollback method completes at once, so the sequence's rollback moves
			// on to the earlier steps.
			if (fRollBack != null)
				invoke(fRollBack, rm);
			else
				rm.done();
		}

		/** One RequestMonitor, or a RequestMonitor and an IProgressMonitor: any other step is refused. */
		private void invoke(Method m, RequestMonitor rm) {
			Class<?>[] types = m.getParameterTypes();
			try {
				// isAssignableFrom accepts a first parameter declared as RequestMonitor or as any
				// supertype of it. The second parameter must be exactly IProgressMonitor.
				if (types.length == 1 && types[0].isAssignableFrom(RequestMonitor.class))
					m.invoke(CRTReflectionSequence.this, rm);
				else if (types.length == 2 && types[0].isAssignableFrom(RequestMonitor.class) && types[1] == IProgressMonitor.class)
					m.invoke(CRTReflectionSequence.this, rm, getProgressMonitor());
				else
					throw new IllegalArgumentException("Step method " + m.getName() + " must take a RequestMonitor (and an IProgressMonitor)"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (InvocationTargetException e) {
				// The step's own RuntimeException is rethrown unchanged, and a checked cause is
				// wrapped in a new RuntimeException.
				throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String toString() {
			return fExecute.getName();
		}
	}
}
