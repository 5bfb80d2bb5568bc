package com.fenvavio.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;

/**
 * The cell tool tips of a column viewer, as ColumnViewerToolTipSupport shows them, but in a Link:
 * "<a>text</a>" or "<a href="x">text</a>" in a label provider's tool tip text is a link, and a
 * click on it is passed to the listener. The tool tip opens under the pointer and stays while the
 * pointer is on it, so that its links can be reached.
 */
public class LinkToolTip extends ColumnViewerToolTipSupport {

	private final ILinkToolTipListener listener;

	protected LinkToolTip(ColumnViewer viewer, int style, ILinkToolTipListener listener) {
		super(viewer, style, false);
		this.listener = listener;
		setHideOnMouseDown(false);
	}

	/** Gives the viewer's cells tool tips with links (style: ToolTip.NO_RECREATE or 0). */
	public static void enableFor(ColumnViewer viewer, int style, ILinkToolTipListener listener) {
		new LinkToolTip(viewer, style, listener);
	}

	@Override
	protected boolean shouldCreateToolTip(Event event) {
		boolean create = super.shouldCreateToolTip(event);
		// under the pointer: moving onto the tool tip would otherwise cross the viewer and close it
		setShift(new Point(-5, -5));
		return create;
	}

	@Override
	protected Composite createViewerToolTipContentArea(Event event, ViewerCell cell, Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new FillLayout());
		Link link = new Link(comp, SWT.NONE);
		// '&' would be taken as a mnemonic
		link.setText(getText(event).replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
		link.setForeground(getForegroundColor(event));
		link.setBackground(getBackgroundColor(event));
		comp.setBackground(getBackgroundColor(event));
		if (getFont(event) != null) {
			link.setFont(getFont(event));
		}
		link.addListener(SWT.Selection, e -> {
			hide();
			listener.linkSelected(e.text);
		});
		return comp;
	}
}
