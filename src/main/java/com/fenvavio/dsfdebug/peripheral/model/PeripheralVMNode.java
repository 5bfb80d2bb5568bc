/*
 * The node of the Peripherals view model that lists a container's peripherals and draws their
 * labels. Children are fetched on the session thread from the IPeripheral service, for the
 * container found in the element's path. Labels fill the name column with an icon, plus the
 * address and description columns. They also give disabled peripherals a grey background and set
 * the checkbox when the view shows checks. Only a suspended event refreshes the content.
 */
package com.fenvavio.dsfdebug.peripheral.model;

import com.fenvavio.dsfdebug.helpers.PeripheralLabelBackground;
import com.fenvavio.dsfdebug.helpers.PeripheralLabelImage;
import com.fenvavio.dsfdebug.peripheral.model.IPeripheral.IPeripheralDMContext;
import com.fenvavio.dsfdebug.peripheral.model.PeripheralService.PeripheralDMContext;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ICheckUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;

/**
 * The peripherals of the debug context's container, with a checkbox that shows a peripheral in
 * the Memory view. Disabled peripherals have the disabled background.
 */
@SuppressWarnings("restriction")
public class PeripheralVMNode extends AbstractDMVMNode implements IElementLabelProvider {

	/**
	 * The element type this node creates for each data-model context it is given.
	 */
	public class PeripheralVMContext extends DMVMContext {
		PeripheralVMContext(IDMContext dmc) {
			super(dmc);
		}
	}

	public PeripheralVMNode(AbstractDMVMProvider provider, DsfSession session) {
		super(provider, session);
	}

	@Override
	protected IDMVMContext createVMContext(IDMContext dmc) {
		return new PeripheralVMContext(dmc);
	}

	@Override
	protected void updateElementsInSessionThread(final IChildrenUpdate update) {
		IPeripheral service = getServicesTracker().getService(IPeripheral.class);
		IRunControl.IContainerDMContext container = findDmcInPath(update.getViewerInput(), update.getElementPath(), IRunControl.IContainerDMContext.class);
		// Without the service or a container in the path there is nothing to ask, so the update
		// fails at once.
		if (service == null || container == null) {
			handleFailedUpdate(update);
			return;
		}
		// Completion runs on the session executor, and the null parent monitor means the result
		// goes only into the viewer update.
		service.getPeripherals(container, new DataRequestMonitor<IPeripheralDMContext[]>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				// On failure the update carries the service's status and gets no children. done is
				// called in both cases so the viewer is not left waiting.
				if (isSuccess())
					fillUpdateWithVMCs(update, getData());
				else
					update.setStatus(getStatus());
				update.done();
			}
		});
	}

	@Override
	protected void updateLabelInSessionThread(ILabelUpdate[] updates) {
		for (ILabelUpdate update : updates) {
			// The cast requires each element's data-model context to be a PeripheralDMContext; any
			// other IPeripheralDMContext would throw ClassCastException.
			PeripheralDMContext pdmc = (PeripheralDMContext) ((IDMVMContext) update.getElement()).getDMContext();
			String[] columns = update.getColumnIds();
			// A viewer without columns gets only the name label, at index 0.
			if (columns == null)
				columns = new String[] { PeripheralColumnPresentation.COLUMN_ID_NAME };
			for (int i = 0; i < columns.length; i++) {
				if (PeripheralColumnPresentation.COLUMN_ID_NAME.equals(columns[i])) {
					update.setLabel(pdmc.getName(), i);
					// A memory instance takes precedence over a coprocessor, and anything else
					// gets the peripheral icon.
					String image = pdmc.getPeripheralInstance().isMemoryInstance() ? PeripheralLabelImage.MEMORY
							: pdmc.getPeripheralInstance().isCoprocessor() ? PeripheralLabelImage.COPROCESSOR : PeripheralLabelImage.PERIPHERAL;
					new PeripheralLabelImage(image).updateAttribute(update, i);
				} else if (PeripheralColumnPresentation.COLUMN_ID_ADDRESS.equals(columns[i])) {
					update.setLabel(pdmc.getAddress(), i);
				} else if (PeripheralColumnPresentation.COLUMN_ID_DESCRIPTION.equals(columns[i])) {
					update.setLabel(pdmc.getDescription(), i);
				}
				// The disabled background goes on every column, including column IDs that matched
				// none of the cases above and got no label.
				if (!pdmc.isEnabled())
					new PeripheralLabelBackground(PeripheralLabelBackground.DISABLED).updateAttribute(update, i);
			}
			// The checkbox is set only when the presentation context turns checks on. The false
			// argument leaves the box ungreyed.
			if (update instanceof ICheckUpdate && Boolean.TRUE.equals(update.getPresentationContext().getProperty(ICheckUpdate.PROP_CHECK)))
				((ICheckUpdate) update).setChecked(isShown(pdmc), false);
			update.done();
		}
	}

	/**
	 * Whether the instance's memory block is open: a peripheral's block tells its instance, a
	 * memory instance's block is found at its address.
	 */
	private static boolean isShown(PeripheralDMContext pdmc) {
		if (!pdmc.getPeripheralInstance().isMemoryInstance())
			return pdmc.getPeripheralInstance().isShown();
		// Checks every open memory block, whoever opened it. For example, a memory instance at
		// 0x20000000 counts as shown when any extended block has that base address.
		for (IMemoryBlock block : DebugPlugin.getDefault().getMemoryBlockManager().getMemoryBlocks()) {
			// A block whose address cannot be read is skipped instead of failing the label update.
			try {
				if (block instanceof IMemoryBlockExtension && ((IMemoryBlockExtension) block).getBigBaseAddress().equals(pdmc.getBigAddress()))
					return true;
			} catch (DebugException e) {
			}
		}
		return false;
	}

	@Override
	public int getDeltaFlags(Object event) {
		// A suspended event makes the viewer fetch the list and labels again; no other event
		// changes this node.
		return event instanceof IRunControl.ISuspendedDMEvent ? IModelDelta.CONTENT : IModelDelta.NO_CHANGE;
	}
}
