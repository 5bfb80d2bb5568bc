// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.model.DsfMemoryBlockRetrieval: gives the Memory view the memory blocks of a DSF session.
package org.eclipse.cdt.dsf.debug.model;

import java.math.BigInteger;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataEvaluateExpression;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataEvaluateExpressionInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;

/**
 * A block's memory context is that of the context it is asked for (e.g. the selected thread); its
 * address is the expression, a number or else evaluated by GDB (-data-evaluate-expression).
 */
public class DsfMemoryBlockRetrieval extends PlatformObject implements IMemoryBlockRetrievalExtension {

	private final String fModelId;
	private final DsfSession fSession;
	private IMemoryDMContext fContext;

	public DsfMemoryBlockRetrieval(String modelId, ILaunchConfiguration config, DsfSession session) throws DebugException {
		fModelId = modelId;
		fSession = session;
	}

	/** The memory context of the session's program, for the contexts that have none. */
	public void initialize(IMemoryDMContext memoryCtx) {
		fContext = memoryCtx;
	}

	public String getModelId() {
		return fModelId;
	}

	public DsfSession getSession() {
		return fSession;
	}

	public DsfExecutor getExecutor() {
		return fSession.getExecutor();
	}

	/** None: a DSF session has no debug target. */
	public IDebugTarget getDebugTarget() {
		return null;
	}

	public ILaunch getLaunch() {
		return (ILaunch) fSession.getModelAdapter(ILaunch.class);
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return true;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		throw new DebugException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, DebugException.NOT_SUPPORTED,
				"getMemoryBlock() not supported, use getExtendedMemoryBlock()", null)); //$NON-NLS-1$
	}

	/**
	 * A block at the expression's address, in the memory context of the context or else the
	 * program's; null without either.
	 */
	@Override
	public IMemoryBlockExtension getExtendedMemoryBlock(String expression, Object context) throws DebugException {
		IDMContext dmc = context instanceof IAdaptable ? ((IAdaptable) context).getAdapter(IDMContext.class) : null;
		IMemoryDMContext memoryDmc = DMContexts.getAncestorOfType(dmc, IMemoryDMContext.class);
		if (memoryDmc == null)
			memoryDmc = fContext;
		if (memoryDmc == null)
			return null;
		return new DsfMemoryBlock(this, memoryDmc, fModelId, expression, resolveMemoryAddress(dmc != null ? dmc : memoryDmc, expression), 1, 0);
	}

	private BigInteger resolveMemoryAddress(IDMContext dmc, String expression) throws DebugException {
		String text = expression.trim();
		try {
			return text.startsWith("0x") || text.startsWith("0X") ? new BigInteger(text.substring(2), 16) : new BigInteger(text); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (NumberFormatException e) {
			// an expression for GDB
		}
		String value = evaluate(dmc, "(unsigned long long)(" + text + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			return new BigInteger(value.trim());
		} catch (NumberFormatException e) {
			throw new DebugException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, DebugException.REQUEST_FAILED, "Not an address: " + expression + " = " + value, e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** GDB's value of the expression in the context, waited for. */
	String evaluate(final IDMContext dmc, final String expression) throws DebugException {
		Query<MIDataEvaluateExpressionInfo> query = new Query<MIDataEvaluateExpressionInfo>() {
			@Override
			protected void execute(DataRequestMonitor<MIDataEvaluateExpressionInfo> rm) {
				getService(ICommandControl.class).queueCommand(new MIDataEvaluateExpression<MIDataEvaluateExpressionInfo>(dmc, expression), rm);
			}
		};
		return get(query).getValue();
	}

	/** The session's service, looked up now. */
	<V> V getService(Class<V> serviceClass) {
		DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fSession.getId());
		try {
			return tracker.getService(serviceClass);
		} finally {
			tracker.dispose();
		}
	}

	/** Runs the query on the session's executor and waits for it. */
	<V> V get(Query<V> query) throws DebugException {
		try {
			getExecutor().execute(query);
			return query.get();
		} catch (InterruptedException | ExecutionException | RejectedExecutionException e) {
			Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
			throw new DebugException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, DebugException.REQUEST_FAILED, cause.getMessage(), cause));
		}
	}
}
