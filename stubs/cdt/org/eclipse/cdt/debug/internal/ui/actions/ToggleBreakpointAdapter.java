// Stand-in for Eclipse CDT's org.eclipse.cdt.debug.internal.ui.actions.ToggleBreakpointAdapter: toggles C/C++ line breakpoints on the lines of a text editor's file.
package org.eclipse.cdt.debug.internal.ui.actions;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.debug.core.model.ICBreakpointType;
import org.eclipse.cdt.debug.core.model.ICLineBreakpoint;
import org.eclipse.cdt.debug.internal.core.breakpoints.CLineBreakpoint;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTargetExtension;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * On the line of a text selection in an editor of a workspace file: deletes the C line breakpoint
 * there, whatever its type, or makes one of getBreakpointType(). Toggles no method breakpoints and no
 * watchpoints.
 */
public class ToggleBreakpointAdapter implements IToggleBreakpointsTargetExtension {

	@Override
	public boolean canToggleLineBreakpoints(IWorkbenchPart part, ISelection selection) {
		return getFile(part) != null && selection instanceof ITextSelection;
	}

	@Override
	public void toggleLineBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
		IFile file = getFile(part);
		if (file == null || !(selection instanceof ITextSelection))
			return;
		int line = ((ITextSelection) selection).getStartLine() + 1;
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		for (IBreakpoint breakpoint : manager.getBreakpoints()) {
			if (breakpoint instanceof ICLineBreakpoint && file.equals(breakpoint.getMarker().getResource())
					&& ((ICLineBreakpoint) breakpoint).getLineNumber() == line) {
				manager.removeBreakpoint(breakpoint, true);
				return;
			}
		}
		Map<String, Object> attributes = new HashMap<>();
		attributes.put(IMarker.LINE_NUMBER, line);
		attributes.put(IBreakpoint.ENABLED, true);
		attributes.put(ICBreakpointType.TYPE, getBreakpointType());
		new CLineBreakpoint(file, attributes, true);
	}

	/** The type of the breakpoints made. */
	protected int getBreakpointType() {
		return ICBreakpointType.REGULAR;
	}

	private static IFile getFile(IWorkbenchPart part) {
		ITextEditor editor = Adapters.adapt(part, ITextEditor.class);
		return editor != null ? Adapters.adapt(editor.getEditorInput(), IFile.class) : null;
	}

	@Override
	public boolean canToggleBreakpoints(IWorkbenchPart part, ISelection selection) {
		return canToggleLineBreakpoints(part, selection);
	}

	@Override
	public void toggleBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
		toggleLineBreakpoints(part, selection);
	}

	/**
	 * Always false here, while CDT's adapter can toggle function breakpoints when a function is
	 * selected.
	 */
	@Override
	public boolean canToggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) {
		return false;
	}

	@Override
	public void toggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) {
	}

	/**
	 * Always false here, while CDT's adapter can toggle watchpoints on a selected variable or
	 * expression.
	 */
	@Override
	public boolean canToggleWatchpoints(IWorkbenchPart part, ISelection selection) {
		return false;
	}

	@Override
	public void toggleWatchpoints(IWorkbenchPart part, ISelection selection) {
	}
}
