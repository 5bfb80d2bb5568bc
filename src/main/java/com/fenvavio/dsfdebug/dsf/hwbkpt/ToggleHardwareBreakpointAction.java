package com.fenvavio.dsfdebug.dsf.hwbkpt;

import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.provisional.IDisassemblyPart;
import org.eclipse.cdt.dsf.internal.ui.DsfUIPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTargetExtension;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;

/*
 * This class provides the action (toggle hardware breakpoint) for editors
 * 
 */
public class ToggleHardwareBreakpointAction extends Action implements IUpdate {
	/**
	 * Chosen once in the constructor from the part type and never changed afterwards.
	 */
	private IToggleBreakpointsTargetExtension target; 
	private IWorkbenchPart workbenchPart;
    private IDocument     document;
    private IVerticalRulerInfo  rulerInfo;
	
    /**
	 * Creates a new toggle breakpoint action.
	 * @param part workbench part on which to toggle a breakpoint
	 */
	public ToggleHardwareBreakpointAction(IWorkbenchPart part, IDocument doc, IVerticalRulerInfo info) {
	    // The ampersand makes H the menu mnemonic.
	    super("Toggle &Hardware Breakpoint");
		workbenchPart = part;
        document = doc;
        rulerInfo = info;

		// Use a different adapter if this is the disassembly view
		if (workbenchPart instanceof IDisassemblyPart) {
		    target = new DisassemblyToggleHBreakpointsTarget();
		} else {
		    target  = new ToggleHardwareBreakpointAdapter();
		}		
    }


	/*
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
        IDocument document = getDocument();
        if (document == null) {
            return;
        }
        // -1 means no mouse activity on the ruler has been recorded, so there is no line to
        // toggle.
        int line = rulerInfo.getLineOfLastMouseButtonActivity();
        if (line == -1) {
            return;
        }

		try {
			ITextSelection selection = getTextSelection(document, line);
				
		    // The first kind the target accepts wins, so each run toggles at most one kind.
		    if (target.canToggleBreakpoints(workbenchPart, selection)) {
		        target.toggleBreakpoints(workbenchPart, selection);
		    } else if (target.canToggleLineBreakpoints(workbenchPart, selection)) {
		        target.toggleLineBreakpoints(workbenchPart, selection);
		    } else if (target.canToggleWatchpoints(workbenchPart, selection)) {
		        target.toggleWatchpoints(workbenchPart, selection);
		    } else if (target.canToggleMethodBreakpoints(workbenchPart, selection)) {
		        target.toggleMethodBreakpoints(workbenchPart, selection);
		    }
			
		} catch (BadLocationException e) {
	        // Thrown when the ruler line lies outside the document.
	        reportException(e);
		} catch (CoreException e) {
	        reportException(e);
		}
	}

	/* release any references */
	public void dispose() {
		// After this, run() and update() must not be called.
		document = null;
		workbenchPart = null;
		rulerInfo = null;
		target = null;
	}
    
	/**
	 * Reports the given exception in an error dialog.
	 * 
	 * @param t the exception to be reported
	 */
	private void reportException(Throwable t) {
	    IStatus status;
		// A CoreException's own status is shown as is and not logged; any other exception is
		// wrapped and logged.
		if (t instanceof CoreException) {
			status = ((CoreException)t).getStatus();
		} else {
		    status = new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.ui", "Error within DSF/GDB Debug UI: ", t); 
			DsfUIPlugin.log(status);
		}
		
		ErrorDialog.openError(workbenchPart.getSite().getShell(), "Error", "Unable to toggle hardware breakpoint", status);
	}

    /**
     * Returns the text selection for the given line.
     * Uses the selection provider's text selection if it covers
     * the line, otherwise an empty selection at the line's start.
     * @param document the document
     * @param line the line number
     * @return the text selection
     * @exception BadLocationException if the line is invalid in this editor's document
     */
    private ITextSelection getTextSelection(IDocument document, int line) throws BadLocationException {
        IRegion region = document.getLineInformation(line);
        // Default is an empty selection at the start of the clicked line.
        ITextSelection textSelection = new TextSelection(document, region.getOffset(), 0);
        ISelectionProvider provider = workbenchPart.getSite().getSelectionProvider();
        if (provider != null) {
			ISelection selection = provider.getSelection();
			if ( (selection instanceof ITextSelection) &&
				 ( ((ITextSelection)selection).getStartLine() <= line) &&
				 ( ((ITextSelection)selection).getEndLine() >= line)  ) {
			    textSelection = ((ITextSelection)selection);
			}
		}
        return textSelection;
    }

	/*
	 * Determines the enabled state of this action. The action is enabled if adapter
	 * target can toggle breakpoints.
	 */
	public void update() {
	    boolean enabled = false;
	    IDocument document = getDocument();
	    if (document != null) {
	        int line = rulerInfo.getLineOfLastMouseButtonActivity();
	        if (line > -1) {
	            try {
                    ITextSelection selection = getTextSelection(document, line);
					// Enablement checks only canToggleBreakpoints, even though run() also tries
					// line, watchpoint and method toggles.
					enabled = target.canToggleBreakpoints(workbenchPart, selection); 
    			} catch (BadLocationException e) {
    		        // A bad line opens an error dialog during update as well, not only in run().
    		        reportException(e);
    			}
	        }
	    }
	    setEnabled(enabled);
	}
    /**
     * Returns this action's document or <code>null</code> if none.
     */
    private IDocument getDocument() 
    {
        // A document given to the constructor takes precedence over any lookup.
        if (document != null)
            return document;
        if (workbenchPart instanceof ITextEditor) {
            ITextEditor editor = (ITextEditor)workbenchPart;        
            IDocumentProvider provider= editor.getDocumentProvider();
            if (provider != null) {
                return provider.getDocument(editor.getEditorInput());
            }
        }
        // Last resort for parts that are not text editors; this may yield null.
        return workbenchPart.getAdapter(IDocument.class);
    }
}
