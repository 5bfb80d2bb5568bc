/*
 * Gives a text editor's vertical ruler a toggle-hardware-breakpoint action. createAction builds a
 * ToggleHardwareBreakpointAction with no document, so the action finds the document through the
 * editor itself. The latest action is kept in delegate so it can be disposed when the active
 * editor changes or when this delegate is disposed.
 */
package com.fenvavio.dsfdebug.dsf.hwbkpt;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

/*
 * This class is an action delegate to create an action for the 
 * vertical ruler (toggle hardware breakpoint) to work with the
 * text editor 
 * 
 */
public class RulerHardwareBreakpointActionDelegate extends AbstractRulerActionDelegate implements IActionDelegate2 {
    private IEditorPart fEditor = null;
    private ToggleHardwareBreakpointAction delegate = null;

	@Override
	protected IAction createAction(ITextEditor editor,
			IVerticalRulerInfo rulerInfo) {
		delegate =  new ToggleHardwareBreakpointAction(editor, null, rulerInfo);
		return delegate;
	}
	 
	/*
	 * @see org.eclipse.ui.texteditor.AbstractRulerActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
	 */
	@Override
	public void setActiveEditor(IAction act, IEditorPart editor) {
	    // When an editor was already set, the action built for it is disposed before the new
	    // editor reaches the base class.
	    if (fEditor != null && delegate != null) {
	        delegate.dispose();
	        delegate = null;
	    }
	    fEditor  = editor;
	    super.setActiveEditor(act, editor);
	}

	public void dispose() {
	    if (delegate != null)
	        delegate.dispose();
	    delegate = null;
	    fEditor = null;
	}
	
	@Override
	public void runWithEvent(IAction act, Event e) {
	   run(act);
	}
}
