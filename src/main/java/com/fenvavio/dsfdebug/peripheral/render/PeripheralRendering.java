/*
 * Shows a peripheral memory block in the debugger's memory view as a tree of register groups,
 * registers and fields, with Register, Address and Value columns. init must run before
 * createControl, because the content provider, label providers and editing support are all built
 * from the peripheral block that init stores. Debug change events, the Refresh action and the
 * volatile read all end in one UI job, which refreshes the tree and restores the expansion it last
 * saved. The tree's Expand and Collapse listeners and doExpansion set a shared flag that tells
 * that job to save the layout anew. A name filter, edited through a dialog, hides registers and
 * fields, and selecting a register posts its address to the synchronization service as the
 * selectedAddress property.
 */
package com.fenvavio.dsfdebug.peripheral.render;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.peripheral.memory.PeripheralMemoryBlockExtension;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralRegister;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralRegisterGroup;
import com.fenvavio.utils.dialogs.GadgetCheckbox;
import com.fenvavio.utils.dialogs.GadgetComposite;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetGroup;
import com.fenvavio.utils.dialogs.GadgetPushButton;
import com.fenvavio.utils.dialogs.GadgetRadioButton;
import com.fenvavio.utils.dialogs.GadgetTable;
import com.fenvavio.utils.dialogs.GadgetText;
import com.fenvavio.utils.dialogs.IGadgetTableProviderFactory;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.gui.GenericColumnSorter;
import com.fenvavio.utils.gui.ILinkToolTipListener;
import com.fenvavio.utils.gui.LinkToolTip;
import com.fenvavio.utils.gui.StructuredViewSaver;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.debug.ui.memory.AbstractTableRendering;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingContainer;
import org.eclipse.debug.ui.memory.IMemoryRenderingSynchronizationService;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Takes three listener roles besides the rendering itself: debug events for block changes through
 * handleDebugEvents, synchronization properties through propertyChange, and tooltip links through
 * linkSelected.
 */
public class PeripheralRendering extends AbstractTableRendering implements
		IMemoryRendering, ILinkToolTipListener, IDebugEventSetListener,
		IPropertyChangeListener {
	/**
	 * Used as the combo items and the labels of the filter table's second column; lowercased, as
	 * "field" and "register", they are also the image keys for that column.
	 */
	private static final String FIELD_FIELD = "Field";
	private static final String FIELD_REGISTER = "Register";

	/**
	 * One filter entry: its text and whether it is matched against register names (true, the
	 * default) or against field names.
	 */
	public class FilterItem {
		private String text;
		private boolean isRegister = true;

		public FilterItem(String text, boolean isRegister) {
			this.text = text;
			this.isRegister = isRegister;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public boolean isRegister() {
			return isRegister;
		}

		public void setRegister(boolean isRegister) {
			this.isRegister = isRegister;
		}
	}

	/**
	 * Filters the tree by name.
	 * 
	 */
	public class PeripheralNameFilter extends ViewerFilter {
		/**
		 * Live list that the filter dialog's table and buttons edit directly; while it is empty,
		 * select lets every element through.
		 */
		private List<FilterItem> filters = new ArrayList<FilterItem>();
		/**
		 * Both flags are set only through update, from the dialog's radio button and checkbox
		 * values.
		 */
		private boolean regex;
		private boolean caseSensitive;

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.
		 * viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		@Override
		public boolean select(final Viewer viewer, final Object parentElement,
				final Object element) {
			if (this.filters.isEmpty()) {
				// no filters
				return true;
			}

			// Entries are ORed: the element is kept as soon as any one filter matches. Elements
			// that are not PeripheralRegister, such as register groups, skip the loop and are
			// always shown.
			try {
				String name = null;
				PeripheralRegister item = null;
				if (element instanceof PeripheralRegister) {
					item = (PeripheralRegister) element;
					name = item.getName();
				}
				if (name != null && item != null) {
					for (FilterItem filter : filters) {
						String filterText = filter.getText();
						if (filter.isRegister()) {
							// do the filter for the register only
							if (item.isField()) {
								// this is a field belongs to a filtered out
								// register, include it
								return true;
							}
							// A register filter tests the register's own name; in contains mode
							// without case sensitivity, filter ctrl keeps a register named
							// UART_CTRL.
							if (itemFilter(name, filterText)) {
								return true;
							}
						} else {
							// do the filter for the field
							if (item.isField()) {
								// filter the field
								if (itemFilter(name, filterText)) {
									return true;
								}
							} else {
								// filter the fields under current register
								for (PeripheralRegister child : item
										.getFields()) {
									// A register matched by a field filter is kept if any of its
									// fields matches, each tested on the part after the last '@',
									// so CTRL@EN is matched as EN and CTRL@ as CTRL, since split
									// drops trailing empty strings. A field element itself is
									// tested above on its full name, '@' prefix included.
									String childName = null;
									if (child.getName() != null
											&& child.getName().contains("@")) {
										String[] tokens = child.getName()
												.split("\\@");
										childName = tokens[tokens.length - 1];
									} else {
										childName = child.getName();
									}
									if (itemFilter(childName, filterText)) {
										return true;
									}
								}
							}
						}
					}
					// No filter matched, so this register or field and its subtree are hidden.
					return false;
				}
				// Reached when the element is not a PeripheralRegister or has no name.
				return true;
			} catch (DebugException e) {
				// A model read failure is logged and hides the element rather than breaking the
				// refresh.
				Reporter.log(e);
				return false;
			}
		}

		/**
		 * Filter against a filter string
		 * 
		 * @param name
		 * @param filterText
		 * @return
		 */
		private boolean itemFilter(final String name, final String filterText) {
			// Regex mode uses String.matches, which must cover the whole name: filter CTRL matches
			// CTRL but not CTRL1, while CTRL.* matches both. The case-sensitive flag is not
			// consulted in this mode.
			if (isRegex()) {
				try {
					if (name.matches(filterText)) {
						return true;
					}
				} catch (PatternSyntaxException e) {
					// a filter that is no regular expression matches nothing
				}
			} else {
				if (isCaseSensitive()) {
					if (name.contains(filterText)) {
						return true;
					}
				} else {
					// Both sides are lowercased, so filter En matches EN and enable alike.
					if (name.toLowerCase().contains(filterText.toLowerCase())) {
						return true;
					}
				}
			}
			return false;
		}

		public void clear() {
			this.filters.clear();
		}

		public List<FilterItem> getFilters() {
			return this.filters;
		}

		public boolean isCaseSensitive() {
			return this.caseSensitive;
		}

		public boolean isRegex() {
			return this.regex;
		}

		public void update(final String isRegex, final String isCaseSensitive) {
			// Boolean.parseBoolean yields true only for "true" in any letter case; null or any
			// other text gives false, so a missing widget value turns that mode off.
			this.regex = Boolean.parseBoolean(isRegex);
			this.caseSensitive = Boolean.parseBoolean(isCaseSensitive);
		}
	}

	/**
	 * Job to refresh the display on the UI thread.
	 */
	private abstract class SystemUIJob extends UIJob {
		/**
		 * Constructor.
		 * 
		 * @param aJobName
		 *            job name.
		 */
		SystemUIJob(final String aJobName) {
			// runInUIThread of a UIJob runs on the display thread, so schedule may be called from
			// any thread while the body touches widgets directly.
			super(aJobName);

			// don't show this "system" job.
			setSystem(true);

			// interactive priority.
			setPriority(Job.INTERACTIVE);
		}
	}

	/**
	 * Set by the Expand and Collapse listeners and by doExpansion, cleared by the refresh job once
	 * it has saved the current expansion; all of these run on the UI thread.
	 */
	private boolean expandStateChanged = false;

	/**
	 * Job to refresh the table displaying register peripheral data.
	 */
	private final SystemUIJob refreshJob = new SystemUIJob(this.getClass()
			.getSimpleName() + "#refresh") {

		// Expansion paths from the last save, kept across runs so each refresh reopens the layout
		// that was last saved.
		TreePath[] expanded = null;

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.ui.progress.UIJob#runInUIThread(org.eclipse.core.runtime
		 * .IProgressMonitor)
		 */
		@Override
		public IStatus runInUIThread(final IProgressMonitor aMonitor) {
			// The job may still be pending after the tree is disposed, and then it does nothing.
			if (!peripheralViewer.getTree().isDisposed()) {
				// Save the expanded tree path if it isn't already saved interactively from the user
				if (this.expanded == null || expandStateChanged) {
					// Paths are reread only on the first run or after the layout changed;
					// otherwise the saved set is applied again after the refresh.
					this.expanded = peripheralViewer.getExpandedTreePaths();
					expandStateChanged = false;
				}

				// Painting is off during the refresh and re-expansion, so the tree is shown with
				// its final layout rather than redrawn per change.
				peripheralViewer.getTree().setRedraw(false);

				// refresh
				peripheralViewer.refresh(true);
				// reset expansion state
				if (this.expanded != null) {
					peripheralViewer.setExpandedTreePaths(this.expanded);
				}
				peripheralViewer.getTree().redraw();
				peripheralViewer.getTree().setRedraw(true);
			}
			// A disposed tree is not treated as an error.
			return Status.OK_STATUS;
		}
	};

	/**
	 * Establish the Register and Address (sortable) and Value column headers.
	 */
	private static final PeripheralColumnInfo[] columnInfo = {
			new PeripheralColumnInfo("Register", 4,
					PeripheralColumnInfo.ColumnType.REGISTER, true),
			new PeripheralColumnInfo("Address", 2,
					PeripheralColumnInfo.ColumnType.ADDRESS, true),
			new PeripheralColumnInfo("Value", 2,
					PeripheralColumnInfo.ColumnType.VALUE, false), };

	/** Image for the read volatile register action */
	public static final String sVOLATILE_IMAGE = "volatile"; //$NON-NLS-1$

	/** Image for the edit filters action */
	public static final String sFILTER_IMAGE = "filter"; //$NON-NLS-1$

	/** Image for the remove filters action */
	public static final String sREMOVE_FILTER_IMAGE = "filter_rem"; //$NON-NLS-1$

	/** Image for the save action */
	public static final String sSAVE_IMAGE = "save"; //$NON-NLS-1$

	public static final String sCHIPVIEW = "chipview";

	/**
	 * Levels for doExpansion and expand: at 0 everything collapses, at 1 groups open, at 2 groups
	 * and registers open; fields would open only above 2, which expand is never passed.
	 */
	private static final int EXPAND_NONE = 0;
	private static final int EXPAND_REGISTERS = 1;
	private static final int EXPAND_FIELDS = 2;

	/**
	 * All actions stay null until createActions runs from createControl; fillContextMenu adds them
	 * each time the menu opens.
	 */
	private Action addFilterAction = null;
	private Action delFilterAction = null;

	/** The tree viewer displaying the contents of the peripheral model. */
	private TreeViewer peripheralViewer;

	/** The peripheral rendering id. */
	private final String renderingId;

	private Action refreshMenuAction = null;

	private Action expandAction = null;

	/**
	 * Holds the level the next doExpansion call applies, so setExpandMenuText can name the action
	 * after what the next click does.
	 */
	private int expandLevel = EXPAND_NONE;
	private Action readVolatileAction = null;
	private Action saveMenuAction;

	/**
	 * The memory block this peripheral is being rendered on. Can be <code>null</code>.
	 */
	private PeripheralMemoryBlockExtension fMemoryBlock;
	private IMemoryRenderingContainer fContainer;
	/**
	 * One filter instance, added to the viewer in createControl and shared by the filter dialog
	 * and the remove-all action.
	 */
	private PeripheralNameFilter filter = new PeripheralNameFilter();

	/**
	 * Constructor
	 * 
	 * @param aRenderingId
	 *            peripheral rendering id.
	 */
	public PeripheralRendering(final String aRenderingId) {
		super(aRenderingId);

		this.renderingId = aRenderingId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.memory.AbstractMemoryRendering#activated()
	 */
	@Override
	public void activated() {

		// when this rendering is activated,
		// possibly because the user changes to this rendering tab
		// the synchronizer should be updated and be notified of this rendering
		// so that rendering can be synchronized.
		if (fContainer.getMemoryRenderingSite().getSynchronizationService() != null) {
			// fContainer comes from init, so this registration relies on init having run before
			// activation.
			fContainer
					.getMemoryRenderingSite()
					.getSynchronizationService()
					.setSynchronizationProvider(this);
		}
	}

	private void addDebugEventListener() {
		// Paired with removeDebugEventListener in dispose; without that removal the plug-in would
		// keep delivering events to a disposed rendering.
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	/**
	 * Add a filter
	 */
	private void addFilter() {
		// The table edits this list in place, so added, removed and edited filters reach the
		// rendering's filter at once, even if the dialog is later cancelled; cancel only skips the
		// mode update and the tree refresh.
		final List<FilterItem> input = this.filter.getFilters();
		final GadgetTable table = new GadgetTable(SWT.BORDER, "Filters",
				"Filter register/field names");
		table.setColumns(2);
		table.setHeightHint(150);
		// Column 0 holds the filter text, column 1 whether it targets registers or fields.
		table.setColumnTitles(new String[] { "Text", FIELD_FIELD });
		table.setInput(input);
		table.setProviderFactory(new IGadgetTableProviderFactory() {
			public EditingSupport newEditingSupport(final TableViewer viewer,
					final int index) {
				// Column 1 edits through a read-only combo whose value is the item index: 0 is
				// Register, 1 is Field.
				if (index == 1) {
					return new EditingSupport(viewer) {

						@Override
						protected boolean canEdit(final Object element) {
							return true;
						}

						@Override
						protected CellEditor getCellEditor(final Object element) {
							return new ComboBoxCellEditor(viewer.getTable(),
									new String[] { FIELD_REGISTER,
											FIELD_FIELD }, SWT.READ_ONLY);
						}

						@Override
						protected Object getValue(final Object element) {
							if (element instanceof FilterItem) {
								FilterItem item = (FilterItem) element;
								if (item.isRegister) {
									return new Integer(0);
								} else {
									return new Integer(1);
								}
							} else {
								return null;
							}
						}

						@Override
						protected void setValue(final Object element,
								final Object value) {
							if (element instanceof FilterItem) {
								FilterItem item = (FilterItem) element;
								// The combo reports the chosen index, so 0 marks a register filter
								// and any other value a field filter; update redraws just that
								// row.
								item.setRegister((new Integer(0)).equals(value));
								viewer.update(element, null);
							}
						}
					};
				} else if (index == 0) {
					return new EditingSupport(viewer) {

						@Override
						protected boolean canEdit(final Object element) {
							return true;
						}

						@Override
						protected CellEditor getCellEditor(final Object element) {
							return new TextCellEditor(viewer.getTable());
						}

						@Override
						protected Object getValue(final Object element) {
							if (element instanceof FilterItem) {
								FilterItem item = (FilterItem) element;
								return item.getText();
							} else {
								return null;
							}
						}

						@Override
						protected void setValue(final Object element,
								final Object value) {
							if (element instanceof FilterItem) {
								FilterItem item = (FilterItem) element;
								// Edited text is stored as entered; there is no empty-text check
								// here, unlike the Add Filter button.
								item.setText(value.toString());
								viewer.update(element, null);
							}
						}
					};
				} else {
					return null;
				}
			}

			public IStructuredContentProvider newContentProvider() {
				return new ArrayContentProvider();
			}

			public ColumnLabelProvider newColumnLabelProvider(
					final int index) {
				return new ColumnLabelProvider() {

					@Override
					public String getText(final Object aElement) {
						if (aElement instanceof FilterItem) {
							final FilterItem item = (FilterItem) aElement;
							switch (index) {
							case 0:
								return item.getText();
							case 1:
								return item.isRegister() ? FIELD_REGISTER
										: FIELD_FIELD;
							}
						}
						return super.getText(aElement);
					}

					@Override
					public Image getImage(final Object aElement) {
						if (aElement instanceof FilterItem) {
							switch (index) {
							case 1:
								// The icon is looked up by the row's lowercased column label,
								// "register" or "field".
								return Activator.getDefault().getImage(
										getText(aElement).toLowerCase());
							}
						}
						return super.getImage(aElement);
					}
				};
			}
		});

		final GadgetPushButton buttonAdd = new GadgetPushButton("Add Filter",
				1) {
			@Override
			public String getWidgetValue() {
				return null;
			}

			@Override
			public void buttonPushed(final String id) {
				final GadgetData data = new GadgetText("id.new.filter",
						SWT.BORDER, "Filter");
				final GadgetDialog dialog = new GadgetDialog(PeripheralRendering.this.getControl()
						.getShell(), "Add Filter", "Add a new filter");
				dialog.setData(data);
				if (dialog.open() == Window.CANCEL) {
					return;
				}
				// The first dialog value is the text field's; null or whitespace-only text adds
				// nothing, and new entries start as register filters that column 1 can switch.
				String value = dialog.getValues()[0];
				if (value == null || value.trim().length() == 0) {
					return;
				}
				input.add(new FilterItem(value, true));
				table.refresh();
			}
		};

		final GadgetPushButton buttonRemove = new GadgetPushButton(
				"Remove Selected Filters", 1) {
			@Override
			public String getWidgetValue() {
				return null;
			}

			@Override
			public void buttonPushed(final String id) {
				// Selected rows are copied into a separate list and removed together, then the
				// table is refreshed to drop them.
				final IStructuredSelection selection = table.getSelection();
				Iterator<?> it = selection.iterator();
				List<FilterItem> toRemove = new ArrayList<FilterItem>();
				while (it.hasNext()) {
					toRemove.add((FilterItem) it.next());
				}
				input.removeAll(toRemove);
				table.refresh();
			}
		};

		final GadgetRadioButton radioRegex = new GadgetRadioButton(
				"id.radio.regex", 0, "Regular Expression", 1);
		// The two radio buttons start from the current mode, one the negation of the other; after
		// OK only radioRegex's value is read back.
		radioRegex.setValue(String.valueOf(filter.isRegex()));

		final GadgetRadioButton radioContains = new GadgetRadioButton(
				"id.radio.contains", 0, "Contains",
				String.valueOf(true), 1);
		radioContains.setValue(String.valueOf(!filter.isRegex()));

		final GadgetCheckbox buttonCaseSensitive = new GadgetCheckbox(
				"id.button.casesensitive", "Case sensitive");
		buttonCaseSensitive.setValue(String.valueOf(this.filter
				.isCaseSensitive()));

		final GadgetData[] data = { new GadgetGroup("Filters configurations",
				2), radioRegex, radioContains, buttonCaseSensitive, table,
				new GadgetComposite("", 2), buttonAdd, buttonRemove };
		final GadgetDialog dialog = new GadgetDialog(getControl().getShell(),
				"Filter", "Hide registers/fields not containing the filter string");
		dialog.setData(data);
		if (dialog.open() == Window.CANCEL) {
			return;
		}
		// Runs only on OK; refresh(true) reapplies the filter to the tree and updates labels.
		this.filter.update(radioRegex.getValue(),
				buttonCaseSensitive.getValue());

		this.peripheralViewer.refresh(true);
	}

	/**
	 * Adds the pop up menu to the peripheral viewer and adds the
	 * {@link IMenuListener} to be notified when the menu is opened
	 * 
	 * @param aMenuListener
	 *            menu listener
	 */
	private void addPopupMenu(final IMenuListener aMenuListener) {
		getPopupMenuManager().addMenuListener(aMenuListener);
	}

	/**
	 * Adds this rendering to the synchronization service as a property change
	 * listener. This will allow this rendering to respond to property changes
	 * that pertain to the synchronization of cross-usage of multiple memory
	 * renderings.
	 */
	private void addToSyncService() {
		// Listens only for selectedAddress, the property postChange fires; dispose removes this
		// listener.
		IMemoryRenderingSynchronizationService service = getMemoryRenderingContainer()
				.getMemoryRenderingSite().getSynchronizationService();
		if (service != null) {
			service.addPropertyChangeListener(this,
					new String[] { "selectedAddress" });
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.memory.AbstractMemoryRendering#becomesHidden()
	 */
	@Override
	public void becomesHidden() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.memory.AbstractMemoryRendering#becomesVisible()
	 */
	@Override
	public void becomesVisible() {
	}

	/**
	 * Creates and implements the actions for the rendering
	 */
	protected void createActions() {
		// Expand peripherals action
		this.expandAction = new Action() {
			@Override
			public void run() {
				PeripheralRendering.this.doExpansion();
			}
		};
		// expandAction exists only from here on, so the label that setExpandMenuText skipped
		// during the first doExpansion in createControl is set now.
		this.setExpandMenuText();
		this.expandAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor(XMLPeripheral.sTYPE_FIELD));

		// Refresh menu action
		this.refreshMenuAction = new Action() {
			@Override
			public void run() {
				// Refresh rereads the volatile registers through refresh before the tree is
				// redrawn.
				PeripheralRendering.this.refresh();
			}
		};
		this.refreshMenuAction.setText("Refresh"); //$NON-NLS-1$
		this.refreshMenuAction.setToolTipText("Refresh view"); //$NON-NLS-1$
		ImageDescriptor id = PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor("IMG_TOOL_REDO");
		this.refreshMenuAction.setImageDescriptor(id);

		// Save menu action
		this.saveMenuAction = new Action() {
			@Override
			public void run() {
				PeripheralRendering.this.doSave();
			}
		};
		this.saveMenuAction.setText("Save");
		this.saveMenuAction.setToolTipText("Save as CSV");
		id = Activator.getDefault().getImageDescriptor(sSAVE_IMAGE);
		this.saveMenuAction.setImageDescriptor(id);

		// filter add/edit menu action
		this.addFilterAction = new Action() {
			@Override
			public void run() {
				PeripheralRendering.this.addFilter();
			}
		};
		this.addFilterAction.setText("Edit filters...");
		id = Activator.getDefault().getImageDescriptor(PeripheralRendering.sFILTER_IMAGE);
		this.addFilterAction.setImageDescriptor(id);

		// filter remove menu action
		this.delFilterAction = new Action() {
			@Override
			public void run() {
				// Clearing the shared list and refreshing shows every element again; the regex and
				// case settings are kept for the next filters.
				PeripheralRendering.this.filter.clear();
				PeripheralRendering.this.peripheralViewer.refresh(true);
			}
		};
		this.delFilterAction.setText("Remove all filters");
		id = Activator.getDefault().getImageDescriptor(PeripheralRendering.sREMOVE_FILTER_IMAGE);
		this.delFilterAction.setImageDescriptor(id);

		// read volatile register menu action
		this.readVolatileAction = new Action() {
			@Override
			public void run() {
				PeripheralRendering.this.readVolatile();
			}
		};
		this.readVolatileAction.setText("Force read of volatile register");
		id = Activator.getDefault().getImageDescriptor(PeripheralRendering.sVOLATILE_IMAGE);
		this.readVolatileAction.setImageDescriptor(id);
	}

	/**
	 * Creates the peripheral viewer and contents.
	 */
	public Control createControl(final Composite aParent) {

		// create the parent top level panel
		final Composite parent = new Composite(aParent, SWT.BORDER);

		// create a tree viewer for all of the peripherals.
		this.peripheralViewer = new TreeViewer(parent, SWT.FULL_SELECTION
				| SWT.H_SCROLL | SWT.V_SCROLL);

		// User expansion fires these events, so the next refresh saves the new layout instead of
		// restoring an older one.
		this.peripheralViewer.getTree().addListener(SWT.Expand, new Listener() {

			@Override
			public void handleEvent(Event event) {
				expandStateChanged = true;
			}
		});
		
		this.peripheralViewer.getTree().addListener(SWT.Collapse, new Listener() {

			@Override
			public void handleEvent(Event event) {
				expandStateChanged = true;
			}
		});
		
		final Control control = this.peripheralViewer.getControl();
		final TreeColumnLayout layout = new TreeColumnLayout();
		parent.setLayout(layout);
		control.setLayoutData(new GridData(GridData.FILL_BOTH));

		// expand all to start with
		this.peripheralViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);

		// create the Tree object (it's the peripheral display).
		final Tree tree = this.peripheralViewer.getTree();

		// Content comes from the block's register group; fMemoryBlock is set in init only for a
		// PeripheralMemoryBlockExtension, so createControl requires such a block.
		this.peripheralViewer
				.setContentProvider(new PeripheralContentProvider(this.fMemoryBlock
						.getPeripheralRegisterGroup()));

		this.peripheralViewer.addFilter(this.filter);

		LinkToolTip.enableFor(this.peripheralViewer, ToolTip.NO_RECREATE, this);

		// create viewer columns and attach them to the tree.
		TreeViewerColumn tvc;
		TreeColumn treeColumn;
		for (int col = 0; col < columnInfo.length; col++) {
			tvc = new TreeViewerColumn(this.peripheralViewer, SWT.LEFT);
			treeColumn = tvc.getColumn();
			treeColumn.setText(columnInfo[col].header);
			treeColumn.setResizable(true);
			treeColumn.setMoveable(true);
			// Weights 4:2:2 give the Register column half the width; the minimum width is weight
			// times five, so 20 pixels for Register and 10 for Address and Value.
			layout.setColumnData(treeColumn, new ColumnWeightData(
					columnInfo[col].weight, columnInfo[col].weight * 5, true));

			// let the table column know how to label itself
			tvc.setLabelProvider(new PeripheralColumnLabelProvider(
					this.peripheralViewer, this.fMemoryBlock, columnInfo[col].type));

			// set the editing support for the value column
			if (columnInfo[col].type == PeripheralColumnInfo.ColumnType.VALUE) {
				// Only the Value column is editable; the editing support gets both this rendering
				// and the viewer.
				tvc.setEditingSupport(new PeripheralEditingSupport(this,
						this.peripheralViewer));
			}
			if (columnInfo[col].sortable) {
				// The Address column sorts by address text (fixed width hex), the others by name,
				// in natural order; the sorter reverses it for the other direction. If either is
				// null, the two compare equal.
				final boolean byAddress = columnInfo[col].type == PeripheralColumnInfo.ColumnType.ADDRESS;
				// col is the sorter's column index; each element is read as a group if it is one
				// and as a register otherwise.
				new GenericColumnSorter(this.peripheralViewer, tvc, col) {
					@Override
					protected int doCompare(final Viewer viewer,
							final Object obj1, final Object obj2,
							final int sortDirection) {
						try {
							String first = null;
							String second = null;
							if (obj1 instanceof PeripheralRegisterGroup) {
								first = byAddress ? ((PeripheralRegisterGroup) obj1).getAddress() : ((PeripheralRegisterGroup) obj1)
										.getName();
							} else {
								first = byAddress ? ((PeripheralRegister) obj1).getAddress() : ((PeripheralRegister) obj1).getName();
							}
							if (obj2 instanceof PeripheralRegisterGroup) {
								second = byAddress ? ((PeripheralRegisterGroup) obj2).getAddress() : ((PeripheralRegisterGroup) obj2)
										.getName();
							} else {
								second = byAddress ? ((PeripheralRegister) obj2).getAddress() : ((PeripheralRegister) obj2).getName();
							}

							// Plain String.compareTo orders by character code, so CTRL10 sorts
							// before CTRL2 and upper case before lower case.
							if (first != null && second != null) {
								return first.compareTo(second);

							} else {
								return 0;
							}
						} catch (DebugException e) {
							// A model read failure leaves the pair unordered instead of aborting
							// the sort.
							return 0;
						}
					}
				};
			}
		}

		// lines around table cells
		tree.setLinesVisible(true);
		// column names
		tree.setHeaderVisible(true);

		// The input is set after the columns and filter are in place and before doExpansion, which
		// needs tree items to exist.
		this.peripheralViewer.setInput(getMemoryBlock());

		// start with register level expansion
		this.expandLevel = EXPAND_REGISTERS;
		// From EXPAND_REGISTERS this call opens the groups, leaves registers collapsed and moves
		// the level to EXPAND_FIELDS; the auto-expand level set earlier is overridden by these
		// setExpanded calls.
		this.doExpansion();

		// Build the pop up menu for the peripheral viewer control.
		createPopupMenu(control);

		// create actions to perform for this peripheral rendering.
		createActions();

		// add the various popup menu lists.
		final IMenuListener menuListener = new IMenuListener() {
			public void menuAboutToShow(final IMenuManager mgr) {
				PeripheralRendering.this.fillContextMenu(mgr);
			}
		};

		addPopupMenu(menuListener);

		// listen to debug events to know when the memory block changes
		addDebugEventListener();

		addToSyncService();

		trackTreeSelectionChanges();

		return parent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.memory.AbstractMemoryRendering#deactivated()
	 */
	@Override
	public void deactivated() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.memory.AbstractMemoryRendering#dispose()
	 */
	@Override
	public void dispose() {
		// Undoes the two registrations made in createControl: the debug event listener and the
		// synchronization property listener.
		removeDebugEventListener();
		IMemoryRenderingSynchronizationService service = getMemoryRenderingContainer()
				.getMemoryRenderingSite().getSynchronizationService();
		if (service != null) {
			service.removePropertyChangeListener(this);
		}
		super.dispose();
	}

	/**
	 * Expand all visible peripheral registers
	 */
	private void doExpansion() {
		if ((this.peripheralViewer != null)
				&& !this.peripheralViewer.getControl().isDisposed()) {
			// The current level is applied and the post-increment readies the next; from
			// EXPAND_REGISTERS clicks run 1 (groups open), 2 (registers open too), 0 (all
			// collapsed), then 1 again, the check below turning 3 into 0.
			expand(this.peripheralViewer.getTree().getItems(),
					this.expandLevel++);
			// setExpanded sends no expand events, so the refresh is told the layout changed.
			expandStateChanged = true;
			if (this.expandLevel > EXPAND_FIELDS) {
				this.expandLevel = EXPAND_NONE;
			}
			setExpandMenuText();
		}
	}

	/**
	 * Each label names the level the next doExpansion applies; before createActions there is no
	 * action to label, and the text is set later.
	 */
	private void setExpandMenuText() {
		String menuTxt;
		switch (this.expandLevel) {
		case EXPAND_NONE:
			menuTxt = "Collapse all";
			break;
		case EXPAND_REGISTERS:
			menuTxt = "Show Registers";
			break;
		case EXPAND_FIELDS:
			menuTxt = "Show Fields";
			break;
		default:
			menuTxt = "Collapse all";
			break;
		}
		if (this.expandAction != null) {
			this.expandAction.setText(menuTxt);
			this.expandAction.setToolTipText(menuTxt);
		}
	}

	/**
	 * Expand all tree items to provided level
	 * 
	 * @param treeItems
	 * @param level
	 */
	private void expand(final TreeItem[] treeItems, final int level) {
		if (treeItems == null) {
			return;
		}
		for (final TreeItem treeItem : treeItems) {
			// Elements that are neither groups nor registers are expanded at every level.
			boolean expand = true;
			final Object item = treeItem.getData();
			if (item instanceof PeripheralRegisterGroup) {
				expand = (level > EXPAND_NONE);
			} else if (item instanceof PeripheralRegister) {
				if (((PeripheralRegister) item).isField()) {
					expand = (level > EXPAND_FIELDS);
				} else {
					expand = (level > EXPAND_REGISTERS);
				}
			}
			treeItem.setExpanded(expand);
			// Recurses with the same level, so each node's state comes from its own type rather
			// than from its parent's.
			expand(treeItem.getItems(), level);
		}
	}

	private void doSave() {
		final FileDialog dialog = new FileDialog(getControl().getShell(),
				SWT.SAVE);
		dialog.setText("Save");
		dialog.setFilterExtensions(new String[] { "*.csv" });
		// The suggested file name is the block's expression, or none when the block is not a
		// peripheral block.
		String exp = null;
		IMemoryBlock memoryBlock = getMemoryBlock();
		if (memoryBlock instanceof PeripheralMemoryBlockExtension) {
			exp = ((PeripheralMemoryBlockExtension) memoryBlock).getExpression();
		}

		dialog.setFileName(exp);
		final String fileName = dialog.open();
		boolean saved = false;
		// A cancelled dialog returns null, so nothing is written and the status line reports Not
		// saved.
		if (fileName != null) {
			saved = new StructuredViewSaver(this.peripheralViewer).dump(fileName, true, 0);
		}
		if (saved) {
			Reporter.statusMessage(String.format("Saved to %s", fileName),
					false);
		} else {
			Reporter.statusMessage("Not saved", false);
		}
	}

	/**
	 * Fills the context menu
	 * 
	 * @param menu
	 *            context menu
	 */
	protected void fillContextMenu(final IMenuManager menu) {
		menu.add(new Separator());
		menu.add(this.saveMenuAction);
		menu.add(new Separator());
		menu.add(this.refreshMenuAction);
		menu.add(this.addFilterAction);
		menu.add(this.delFilterAction);
		menu.add(new Separator());
		menu.add(this.expandAction);

		// Read Volatile is offered only when exactly one register, not a field, is selected and it
		// is marked volatile.
		boolean isVolatileRegister = false;
		Object object = getSelection();
		if (object instanceof PeripheralRegister) {
			PeripheralRegister reg = (PeripheralRegister) object;
			if (!reg.isField()) {
				isVolatileRegister = reg.isVolatile();
			}
		}
		if (isVolatileRegister) {
			menu.add(new Separator());
			menu.add(this.readVolatileAction);
		}
	}

	private Object findSelection(final BigInteger address) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.ui.memory.AbstractMemoryRendering#getAdapter(java.lang
	 * .Class)
	 */
	@Override
	public <T> T getAdapter(final Class<T> adapter) {
		return super.getAdapter(adapter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.memory.IMemoryRendering#getBytes(java.lang.
	 * String, java.math.BigInteger, org.eclipse.debug.core.model.MemoryByte[],
	 * java.lang.String)
	 */
	public byte[] getBytes(final String expression, final BigInteger address,
			final MemoryByte[] cache, final String newValue) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.memory.IMemoryRendering#getControl()
	 */
	public Control getControl() {
		return this.peripheralViewer.getControl();
	}

	public Image getImage() {
		// The icon is keyed by the peripheral instance's type; unlike getLabel this reads
		// fMemoryBlock without a null check.
		return Activator.getDefault().getImage(
				this.fMemoryBlock.getPeripheralInstance().getType());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.memory.IMemoryRendering#getLabel()
	 */
	public String getLabel() {
		String expression = null;
		if (this.fMemoryBlock != null) {
			String addr = new String();
			try {
				// Lowercase hex without 0x or leading zeros: base 1073872896 with ID UART0 gives
				// UART0: 0x40020000 [chip], with empty brackets when the chip is null; if the read
				// fails the address part stays empty.
				addr = this.fMemoryBlock.getBigBaseAddress().toString(16);
			} catch (DebugException e) {
			}
			String chip = this.fMemoryBlock.getPeripheralInstance()
					.getPeripheralInfoChip();
			if (chip == null) {
				chip = "";
			}
			expression = String.format("%1$s: 0x%2$s [%3$s]",
					this.fMemoryBlock.getPeripheralInstance().getID(), addr,
					chip);
		}
		// Without a peripheral block the class name serves as the label.
		return (expression == null) ? getClass().getSimpleName() : expression;
	}

	/**
	 * Returns this renderings memory block
	 * 
	 * @return returns this rendering's memory block
	 */
	public IMemoryBlock getMemoryBlock() {
		return this.fMemoryBlock;
	}

	public String getRenderingId() {
		return this.renderingId;
	}

	/**
	 * Get the current tree selection
	 * 
	 * @return selection (or null)
	 */
	private Object getSelection() {
		Object object = null;
		ISelection selection = this.peripheralViewer.getSelection();
		if (selection instanceof TreeSelection) {
			TreeSelection ts = (TreeSelection) selection;
			// A multi-selection yields null, so the context menu and the volatile read act only on
			// a single element.
			if (ts.size() == 1) {
				object = ts.getFirstElement();
			}
		}
		return object;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.ui.memory.IMemoryRendering#getString(java.lang.String,
	 * java.math.BigInteger, org.eclipse.debug.core.model.MemoryByte[])
	 */
	public String getString(final String expression, final BigInteger address,
			final MemoryByte[] cache) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.core.IDebugEventSetListener#handleDebugEvents(org.
	 * eclipse.debug.core.DebugEvent[])
	 */
	public void handleDebugEvents(final DebugEvent[] events) {

		// Only CHANGE events whose source is this very block trigger a refresh; the job is
		// scheduled rather than run here because events arrive on the thread that fires them, not
		// the UI thread.
		for (final DebugEvent event : events) {

			// check if debug event is a change event of this memory block.
			if (event.getKind() == DebugEvent.CHANGE
					&& event.getSource() == this.fMemoryBlock) {
				// create job to update the display in the ui thread. We don't
				// want this happening
				// in the debug event thread that is firing events.
				this.refreshJob.schedule();
			}
		}
	}

	private void handleSelectedAddressChanged(final BigInteger address) {

		Object selection = findSelection(address);
		if (selection != null) {
			StructuredSelection select = new StructuredSelection(selection);
			this.peripheralViewer.setSelection(select);
			Object selected = select.getFirstElement();
			if (selected != null) {
				this.peripheralViewer.reveal(selected);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.ui.memory.AbstractMemoryRendering#init(org.eclipse.
	 * debug.ui.memory.IMemoryRenderingContainer,
	 * org.eclipse.debug.core.model.IMemoryBlock)
	 */
	@Override
	public void init(final IMemoryRenderingContainer container,
			final IMemoryBlock block) {
		super.init(container, block);
		// Kept for activated; the block is stored only when it is a
		// PeripheralMemoryBlockExtension, otherwise fMemoryBlock stays null and getLabel and
		// isCurrentlyEditable fall back.
		this.fContainer = container;
		if (block instanceof PeripheralMemoryBlockExtension) {
			this.fMemoryBlock = (PeripheralMemoryBlockExtension) block;
		}
	}

	public void linkSelected(final String label) {
	}

	/**
	 * post a change to the sync service
	 */
	private void postChange(PeripheralRegister reg) {
		// Selections that are not registers arrive as null and post nothing.
		if (reg != null) {
			try {
				if (reg.isField()) {
					// A field reports its parent register's address, so selecting any field syncs
					// to the register holding it.
					reg = (PeripheralRegister) reg.getParent();
				}
				// Long.decode accepts 0x, # and leading-zero octal forms, so 0x40020004 becomes
				// 1073872900 before it is wrapped in a BigInteger; any parse or model error is
				// swallowed and no event is fired.
				String address = Long.decode(reg.getAddress()).toString();
				firePropertyChangedEvent(new PropertyChangeEvent(this,
						"selectedAddress", null, new BigInteger( //$NON-NLS-1$
								address)));
			} catch (Exception e) {
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.
	 * eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(final PropertyChangeEvent event) {
		// stop property events from being echoed.
		if (event.getSource() == this) {
			// Own events return through the listener added in addToSyncService; ignoring them
			// keeps a posted selection from being handled again here.
			return;
		}

		// process the property events
		final String property = event.getProperty();
		if (property
				.equals("selectedAddress")
				&& event.getNewValue() instanceof BigInteger) {
			handleSelectedAddressChanged((BigInteger) event.getNewValue());

		}
	}

	private void readVolatile() {
		// Acts on any single selected register, a field included, although the menu offers it only
		// for volatile registers.
		Object object = getSelection();
		if (object instanceof PeripheralRegister) {
			PeripheralRegister reg = (PeripheralRegister) object;
			reg.readVolatileRegister();
			// the register's change event is not this block's, so the tree is redrawn here
			this.refreshJob.schedule();
		}
	}

	/**
	 * Requires fMemoryBlock to be set; the register update runs on the caller's thread and only
	 * the tree redraw goes to the UI job.
	 */
	public void refresh() {
		// update all peripherals that are supposed to be volatile
		this.fMemoryBlock.updatePeripheralRegisters();

		// refresh tree in the UI thread
		this.refreshJob.schedule();
	}

	private void removeDebugEventListener() {
		DebugPlugin.getDefault().removeDebugEventListener(this);
	}

	private void trackTreeSelectionChanges() {
		this.peripheralViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(
							final SelectionChangedEvent event) {
						// Only the first element posts an address, whatever the size of the
						// selection.
						if (event.getSelection() instanceof IStructuredSelection) {
							IStructuredSelection selected = (IStructuredSelection) event
									.getSelection();
							PeripheralRegister reg = null;
							Object object = selected.getFirstElement();
							if (object instanceof PeripheralRegister) {
								reg = (PeripheralRegister) object;
							}
							postChange(reg);
						}
					}
				});

	}

	/** Returns whether this rendering is currently editable. */
	public boolean isCurrentlyEditable() {
		// Without a peripheral block the rendering counts as not editable.
		if (this.fMemoryBlock != null) {
			return this.fMemoryBlock.isCurrentlyEditable();
		}
		return false;
	}
}
