// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.VMDelta: a model delta that the view model nodes build.
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDeltaVisitor;
import org.eclipse.jface.viewers.TreePath;

/** Adding a node for an element that already has one merges the flags into it. */
@SuppressWarnings("restriction")
public class VMDelta implements IModelDelta {

	private final VMDelta fParent;
	private final Object fElement;
	private int fIndex;
	private int fFlags;
	private int fChildCount = -1;
	private final List<VMDelta> fChildren = new ArrayList<>();

	public VMDelta(Object element, int flags) {
		this(null, element, -1, flags);
	}

	public VMDelta(Object element, int index, int flags) {
		this(null, element, index, flags);
	}

	private VMDelta(VMDelta parent, Object element, int index, int flags) {
		fParent = parent;
		fElement = element;
		fIndex = index;
		fFlags = flags;
	}

	public VMDelta addNode(Object element, int flags) {
		return addNode(element, -1, flags);
	}

	public VMDelta addNode(Object element, int index, int flags) {
		VMDelta child = getChildDelta(element);
		if (child == null) {
			child = new VMDelta(this, element, index, flags);
			fChildren.add(child);
		} else {
			child.fFlags |= flags;
			if (index >= 0)
				child.fIndex = index;
		}
		return child;
	}

	public VMDelta getChildDelta(Object element) {
		for (VMDelta child : fChildren)
			if (child.fElement.equals(element))
				return child;
		return null;
	}

	/** The delta at the top of this one's tree. */
	public VMDelta getRootDelta() {
		return fParent == null ? this : fParent.getRootDelta();
	}

	@Override
	public VMDelta getParentDelta() {
		return fParent;
	}

	@Override
	public Object getElement() {
		return fElement;
	}

	@Override
	public int getFlags() {
		return fFlags;
	}

	public void setFlags(int flags) {
		fFlags = flags;
	}

	@Override
	public VMDelta[] getChildDeltas() {
		return fChildren.toArray(new VMDelta[fChildren.size()]);
	}

	@Override
	public Object getReplacementElement() {
		return null;
	}

	@Override
	public int getIndex() {
		return fIndex;
	}

	/** The number of children of the element, or -1 when unknown; the viewer needs it to expand the element or select a child. */
	@Override
	public int getChildCount() {
		return fChildCount;
	}

	public void setChildCount(int count) {
		fChildCount = count;
	}

	/** The path of the element in the viewer: the elements from below the top delta down to this one. */
	public TreePath getElementPath() {
		return fParent == null ? TreePath.EMPTY : fParent.getElementPath().createChildPath(fElement);
	}

	@Override
	public void accept(IModelDeltaVisitor visitor) {
		accept(visitor, 0);
	}

	private void accept(IModelDeltaVisitor visitor, int depth) {
		if (visitor.visit(this, depth))
			for (VMDelta child : fChildren)
				child.accept(visitor, depth + 1);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder().append(fElement).append(" [").append(fIndex).append("] flags ").append(Integer.toHexString(fFlags)); //$NON-NLS-1$ //$NON-NLS-2$
		for (VMDelta child : fChildren)
			sb.append("\n  ").append(child.toString().replace("\n", "\n  ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return sb.toString();
	}
}
