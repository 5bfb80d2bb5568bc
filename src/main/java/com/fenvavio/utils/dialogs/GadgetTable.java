/*
 * Builds a labelled table viewer from settings given through the setters before the dialog calls
 * createControl. The viewer field then lets refresh and getSelection reach the live table, and
 * both do nothing or return empty once its control is disposed. Since it has no id and
 * getWidgetValue is null, OK stores null and getValues skips it.
 */
package com.fenvavio.utils.dialogs;

import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A table of a list, on a whole row under its label; the description is the table's tool tip.
 * The providers come from the factory. It holds no value: the list is edited in place.
 */
public class GadgetTable extends GadgetData {

	private final int style;
	private final String description;
	/**
	 * Number of viewer columns; each index from 0 to columns-1 gets its own label provider and
	 * editing support from the factory.
	 */
	private int columns = 1;
	/**
	 * SWT.DEFAULT leaves the table height to the layout.
	 */
	private int heightHint = SWT.DEFAULT;
	private String[] titles;
	private List<?> input;
	/**
	 * Must be set before createControl, which calls it for every column and for the content
	 * provider.
	 */
	private IGadgetTableProviderFactory factory;
	/**
	 * Null until createControl; it keeps the disposed viewer after the dialog closes, hence the
	 * isDisposed checks.
	 */
	private TableViewer viewer;

	public GadgetTable(int style, String label, String description) {
		super(null, label, 0, null);
		this.style = style;
		this.description = description;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public void setHeightHint(int heightHint) {
		this.heightHint = heightHint;
	}

	public void setColumnTitles(String[] titles) {
		this.titles = titles;
	}

	public void setInput(List<?> input) {
		this.input = input;
	}

	public void setProviderFactory(IGadgetTableProviderFactory factory) {
		this.factory = factory;
	}

	/** Shows the list again after it changed. */
	public void refresh() {
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.refresh();
		}
	}

	/** The selected elements of the list; empty when the table is not shown. */
	public IStructuredSelection getSelection() {
		return (viewer != null && !viewer.getControl().isDisposed()) ? viewer.getStructuredSelection() : StructuredSelection.EMPTY;
	}

	@Override
	public String getWidgetValue() {
		return null;
	}

	@Override
	protected Control createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		comp.setLayout(layout);
		comp.setLayoutData(gridData(parent, true));
		new Label(comp, SWT.NONE).setText(label);

		Composite tableComp = new Composite(comp, SWT.NONE);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.heightHint = heightHint;
		tableComp.setLayoutData(gd);
		// TableColumnLayout needs the table to be the only child of its composite, so the table
		// gets its own tableComp below the label.
		TableColumnLayout columnLayout = new TableColumnLayout();
		tableComp.setLayout(columnLayout);
		viewer = new TableViewer(tableComp, style | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setToolTipText(description);
		for (int i = 0; i < columns; i++) {
			TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
			// Titles shorter than columns leave the rest blank: titles {"A","B"} with 3 columns
			// gives headers "A", "B", "".
			column.getColumn().setText((titles != null && i < titles.length) ? titles[i] : ""); //$NON-NLS-1$
			// Weight 1, at least 50 pixels, resizable, so the columns share the width equally.
			columnLayout.setColumnData(column.getColumn(), new ColumnWeightData(1, 50, true));
			column.setLabelProvider(factory.newColumnLabelProvider(i));
			EditingSupport editing = factory.newEditingSupport(viewer, i);
			if (editing != null) {
				column.setEditingSupport(editing);
			}
		}
		viewer.setContentProvider(factory.newContentProvider());
		// The content provider must be set first; JFace's setInput hands the input to it.
		viewer.setInput(input);
		return comp;
	}
}
