package com.fenvavio.utils.dialogs;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Makes the providers of a {@link GadgetTable}'s viewer when the dialog makes the table.
 */
public interface IGadgetTableProviderFactory {

	/** The editing support of column col, null when it is not editable. */
	EditingSupport newEditingSupport(TableViewer viewer, int col);

	IStructuredContentProvider newContentProvider();

	ColumnLabelProvider newColumnLabelProvider(int col);
}
