package com.fenvavio.utils.gui;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

/**
 * Writes the rows of a table or tree viewer to a CSV file: one line per element, the texts of its
 * columns' label providers, in the viewer's filtered and sorted order. A tree is written whole,
 * collapsed branches included, each element followed by its children.
 */
public class StructuredViewSaver {

	private final ColumnViewer viewer;

	public StructuredViewSaver(ColumnViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @param file
	 *            the CSV file
	 * @param header
	 *            first write a line of the column titles
	 * @param indent
	 *            spaces put before the first column's text per tree level below the top (0: none)
	 * @return whether the file was written
	 */
	public boolean dump(String file, boolean header, int indent) {
		Item[] columns = (viewer.getControl() instanceof Tree) ? ((Tree) viewer.getControl()).getColumns() : ((Table) viewer.getControl()).getColumns();
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
			if (header) {
				String[] titles = new String[columns.length];
				for (int i = 0; i < columns.length; i++) {
					titles[i] = columns[i].getText();
				}
				writeLine(out, titles);
			}
			IStructuredContentProvider provider = (IStructuredContentProvider) viewer.getContentProvider();
			Object input = viewer.getInput();
			dump(out, input, provider.getElements(input), columns.length, indent, 0);
			return !out.checkError();
		} catch (IOException e) {
			return false;
		}
	}

	private void dump(PrintWriter out, Object parent, Object[] elements, int columns, int indent, int level) {
		for (ViewerFilter filter : viewer.getFilters()) {
			elements = filter.filter(viewer, parent, elements);
		}
		if (viewer.getComparator() != null) {
			elements = elements.clone();
			viewer.getComparator().sort(viewer, elements);
		}
		for (Object element : elements) {
			String[] texts = new String[columns];
			for (int i = 0; i < columns; i++) {
				CellLabelProvider label = viewer.getLabelProvider(i);
				texts[i] = (label instanceof ColumnLabelProvider) ? ((ColumnLabelProvider) label).getText(element) : ""; //$NON-NLS-1$
			}
			if (columns > 0) {
				texts[0] = " ".repeat(indent * level) + texts[0]; //$NON-NLS-1$
			}
			writeLine(out, texts);
			if (viewer.getContentProvider() instanceof ITreeContentProvider) {
				ITreeContentProvider tree = (ITreeContentProvider) viewer.getContentProvider();
				if (tree.hasChildren(element)) {
					dump(out, element, tree.getChildren(element), columns, indent, level + 1);
				}
			}
		}
	}

	private static void writeLine(PrintWriter out, String[] texts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < texts.length; i++) {
			String text = (texts[i] != null) ? texts[i] : ""; //$NON-NLS-1$
			if (i > 0) {
				sb.append(',');
			}
			if (text.matches("(?s).*[,\"\r\n].*")) { //$NON-NLS-1$
				text = '"' + text.replace("\"", "\"\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
			}
			sb.append(text);
		}
		out.print(sb.append("\r\n")); //$NON-NLS-1$
	}
}
