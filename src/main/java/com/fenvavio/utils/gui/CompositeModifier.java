package com.fenvavio.utils.gui;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Changes the children of a composite that another class has built: each Detail names a change
 * and the index of the child it applies to. The only change is HIDE (1): the child is made
 * invisible and, in a GridLayout, left out of the layout. The caller lays the composite out again.
 */
public class CompositeModifier {

	/** Hides the child */
	private static final int HIDE = 1;

	private final Composite composite;

	public CompositeModifier(Composite composite) {
		this.composite = composite;
	}

	/** A change of a child: kind (HIDE: 1) and the child's index among the composite's children. */
	public class Detail {
		private final int kind;
		private final int index;

		public Detail(int kind, int index) {
			this.kind = kind;
			this.index = index;
		}
	}

	/**
	 * Makes the changes. All are checked before any is made: an index out of range or an unknown
	 * kind throws and leaves the composite as it was.
	 */
	public void modify(Detail[] details) throws Exception {
		Control[] children = composite.getChildren();
		for (Detail detail : details) {
			if (detail.index < 0 || detail.index >= children.length) {
				throw new Exception(String.format("No child %d: the composite has %d children", detail.index, children.length)); //$NON-NLS-1$
			}
			if (detail.kind != HIDE) {
				throw new Exception(String.format("Unknown change %d of child %d", detail.kind, detail.index)); //$NON-NLS-1$
			}
		}
		for (Detail detail : details) {
			Control child = children[detail.index];
			child.setVisible(false);
			if (composite.getLayout() instanceof GridLayout) {
				if (!(child.getLayoutData() instanceof GridData)) {
					child.setLayoutData(new GridData());
				}
				((GridData) child.getLayoutData()).exclude = true;
			}
		}
	}
}
