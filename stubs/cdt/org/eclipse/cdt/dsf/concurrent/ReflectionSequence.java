// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.concurrent.ReflectionSequence: a sequence whose steps are methods named by getExecutionOrder.
package org.eclipse.cdt.dsf.concurrent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The steps are the public methods annotated @Execute, named in the order that
 * getExecutionOrder(GROUP_TOP_LEVEL) gives; a name for which getExecutionOrder gives a non-null
 * order is a group whose steps are taken in its place. A method annotated @RollBack("step") rolls
 * that step back. Each such method takes a single RequestMonitor.
 */
public abstract class ReflectionSequence extends Sequence {

	public static final String GROUP_TOP_LEVEL = "GROUP_TOP_LEVEL"; //$NON-NLS-1$

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Execute {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface RollBack {
		/** The name of the step this method rolls back. */
		String value();
	}

	private Step[] fReflectionSteps;

	public ReflectionSequence(DsfExecutor executor) {
		super(executor);
	}

	public ReflectionSequence(DsfExecutor executor, RequestMonitor rm) {
		super(executor, rm);
	}

	public ReflectionSequence(DsfExecutor executor, RequestMonitorWithProgress rm, String taskName, String rollbackTaskName) {
		super(executor, rm, taskName, rollbackTaskName);
	}

	public ReflectionSequence(DsfExecutor executor, IProgressMonitor pm, String taskName, String rollbackTaskName, RequestMonitor rm) {
		super(executor, pm, taskName, rollbackTaskName, rm);
	}

	/** The step and group names of the given group, or null when the name is no group. */
	protected abstract String[] getExecutionOrder(String group);

	@Override
	public Step[] getSteps() {
		if (fReflectionSteps == null) {
			Map<String, Method> executeMethods = new HashMap<>();
			Map<String, Method> rollBackMethods = new HashMap<>();
			for (Method m : getClass().getMethods()) {
				if (m.isAnnotationPresent(Execute.class))
					executeMethods.put(m.getName(), checkParameters(m));
				RollBack rollBack = m.getAnnotation(RollBack.class);
				if (rollBack != null)
					rollBackMethods.put(rollBack.value(), checkParameters(m));
			}
			List<Step> steps = new ArrayList<>();
			addSteps(GROUP_TOP_LEVEL, getExecutionOrder(GROUP_TOP_LEVEL), executeMethods, rollBackMethods, steps);
			fReflectionSteps = steps.toArray(new Step[steps.size()]);
		}
		return fReflectionSteps;
	}

	private void addSteps(String group, String[] order, Map<String, Method> executeMethods, Map<String, Method> rollBackMethods, List<Step> steps) {
		if (order == null)
			throw new IllegalArgumentException("Unknown group in sequence: " + group); //$NON-NLS-1$
		for (String name : order) {
			String[] subOrder = getExecutionOrder(name);
			if (subOrder != null) {
				addSteps(name, subOrder, executeMethods, rollBackMethods, steps);
			} else if (executeMethods.containsKey(name)) {
				steps.add(new ReflectionStep(executeMethods.get(name), rollBackMethods.get(name)));
			} else {
				throw new IllegalArgumentException("Unknown group in sequence: " + name); //$NON-NLS-1$
			}
		}
	}

	private static Method checkParameters(Method m) {
		Class<?>[] types = m.getParameterTypes();
		if (types.length != 1 || !types[0].isAssignableFrom(RequestMonitor.class))
			throw new IllegalArgumentException("Step method " + m.getName() + " must take a single RequestMonitor"); //$NON-NLS-1$ //$NON-NLS-2$
		m.trySetAccessible();
		return m;
	}

	private class ReflectionStep extends Step {
		private final Method fExecute;
		private final Method fRollBack;

		ReflectionStep(Method execute, Method rollBack) {
			fExecute = execute;
			fRollBack = rollBack;
		}

		@Override
		public void execute(RequestMonitor rm) {
			invoke(fExecute, rm);
		}

		@Override
		public void rollBack(RequestMonitor rm) {
			if (fRollBack != null)
				invoke(fRollBack, rm);
			else
				rm.done();
		}

		private void invoke(Method m, RequestMonitor rm) {
			try {
				m.invoke(ReflectionSequence.this, rm);
			} catch (InvocationTargetException e) {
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
