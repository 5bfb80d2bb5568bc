package com.fenvavio.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Sorts a table or tree viewer by one of its columns. A click on the column's header sorts by it,
 * ascending first, then toggles the direction; the header shows the direction. Subclasses compare
 * two elements in ascending order, the sorter reverses that for the descending one.
 */
public abstract class GenericColumnSorter extends ViewerComparator {

	/** Directions of setSorter */
	private static final int ASCENDING = 1;
	private static final int DESCENDING = -1;

	private final ColumnViewer viewer;
	private final Item column;
	private int direction = ASCENDING;

	/**
	 * @param viewer
	 *            a TableViewer or a TreeViewer
	 * @param viewerColumn
	 *            its TableViewerColumn or TreeViewerColumn to sort by
	 * @param index
	 *            the column's index in the viewer (the viewer column already says which it is)
	 */
	public GenericColumnSorter(ColumnViewer viewer, ViewerColumn viewerColumn, int index) {
		this.viewer = viewer;
		if (viewerColumn instanceof TableViewerColumn) {
			column = ((TableViewerColumn) viewerColumn).getColumn();
		} else {
			column = ((TreeViewerColumn) viewerColumn).getColumn();
		}
		column.addListener(SWT.Selection, e -> setSorter(this, (viewer.getComparator() == this && direction == ASCENDING) ? DESCENDING : ASCENDING));
	}

	/** Makes sorter the viewer's comparator, sorting in that direction: 1 ascending, -1 descending. */
	public void setSorter(GenericColumnSorter sorter, int direction) {
		sorter.direction = direction;
		int swtDirection = (direction == DESCENDING) ? SWT.DOWN : SWT.UP;
		if (viewer.getControl() instanceof Table) {
			Table table = (Table) viewer.getControl();
			table.setSortColumn((TableColumn) sorter.column);
			table.setSortDirection(swtDirection);
		} else {
			Tree tree = (Tree) viewer.getControl();
			tree.setSortColumn((TreeColumn) sorter.column);
			tree.setSortDirection(swtDirection);
		}
		if (viewer.getComparator() == sorter) {
			viewer.refresh();
		} else {
			viewer.setComparator(sorter);
		}
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int result = doCompare(viewer, e1, e2, direction);
		return (direction == DESCENDING) ? -result : result;
	}

	/** How e1 compares with e2 in ascending order; direction is the current one. */
	protected abstract int doCompare(Viewer viewer, Object e1, Object e2, int direction);
}
