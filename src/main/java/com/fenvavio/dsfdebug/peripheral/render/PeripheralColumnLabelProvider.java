package com.fenvavio.dsfdebug.peripheral.render;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralEnumeration;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralRegister;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralRegisterGroup;
import com.fenvavio.dsfdebug.peripheral.render.PeripheralColumnInfo.ColumnType;
import com.fenvavio.utils.general.Utils;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

/**
 * ColumnLabelProvider for the Peripheral Rendering
 */
public class PeripheralColumnLabelProvider extends ColumnLabelProvider
		implements IPropertyChangeListener {

	/** Monospaced font */
	private static Font monospaceFont;

	/** Disabled string */
	private static final String sDISABLED = "Disabled"; //$NON-NLS-1$

	/** Error string */
	private static final String sERROR = "<error>"; //$NON-NLS-1$

	/** Offset string */
	private static final String sOFFSET = "Offset="; //$NON-NLS-1$

	/** Read only string */
	private static final String sREADONLY = "Read only"; //$NON-NLS-1$

	/** Size string */
	private static final String sSIZE = "Size="; //$NON-NLS-1$

	/** Volatile string */
	private static final String sVOLATILE = "Volatile"; //$NON-NLS-1$

	/** "Write only" string, if applicable */
	private static final String sWRITEONLY = "Write only"; //$NON-NLS-1$

	/** Empty string */
	private final String EMPTY_STRING = ""; //$NON-NLS-1$

	/** Color for normal changed values in the registers */
	private Color clrCHANGED;

	/** Color for the whole row of disabled registers (e.g. unknown memory locations) */
	private Color clrDISABLED;

	/** Color for foreground text for non-volatile, enabled values */
	private Color clrFOREGROUND;

	/** Color for read-only values */
	private Color clrREADONLY;

	/** Color for volatile, enabled values */
	private Color clrVOLATILE_FOREGROUND;

	/** Color for disabled entries */
	private Color clrERROR_FOREGROUND;

	/** Background color for write-only registers */
	private Color clr_WRITEONLY_BACKGROUND;

	/** This column's type */
	private final ColumnType columnType;

	/** The tree viewer we are attached to */
	private final TreeViewer viewer;

	/**
	 * PeripheralColumnLabelProvider constructor
	 * 
	 * @param viewer
	 *            Parent tree viewer
	 * @param memoryBlock
	 *            Proxy for reading the memory block these values were loaded
	 *            from
	 * @param columnType Column type for this presentation
	 */
	public PeripheralColumnLabelProvider(final TreeViewer viewer,
			final IMemoryBlockExtension memoryBlock, final ColumnType columnType) {
		this.viewer = viewer;
		this.columnType = columnType;

		// Register as a listener on theme changes
		final IThemeManager themeManager = PlatformUI.getWorkbench()
				.getThemeManager();
		// The theme manager holds this provider as a listener until dispose removes it, so each
		// provider must be disposed exactly once.
		themeManager.addPropertyChangeListener(this);

		// Colors are looked up here and again on each peripheral color change; the getters read
		// only these cached fields.
		setupColors();
	}

	/**
	 * Append input text to tooltip, adding necessary separators
	 * 
	 * @param sb
	 *            StringBuilder for current tooltip text
	 * @param prefix Any base prefix
	 * @param text
	 *            Text to append, if non-null
	 */
	private void appendText(final StringBuilder sb, final String prefix, final String text) {

		// Null, empty and whitespace-only text adds nothing, not even a separator, so blank
		// columns never leave a dangling ", ".
		if ((text == null) || (text.trim().length() == 0)) {
			return;
		}

		// A separator goes only between entries, e.g. ("Offset=", "0x4") then ("Size=", "32") on
		// an empty builder gives "Offset=0x4, Size=32".
		if (sb.length() > 0) {
			sb.append(", "); //$NON-NLS-1$
		}

		sb.append(prefix);
		sb.append(text);
	}

	@Override
	public void dispose() {
		final IThemeManager themeManager = PlatformUI.getWorkbench()
				.getThemeManager();
		// Must match the registration in the constructor, or theme changes keep reaching this
		// provider and its viewer after disposal.
		themeManager.removePropertyChangeListener(this);
	}

	@Override
	public Color getBackground(final Object element) {
		Color color = null;

		boolean readOnly = false;
		boolean changed = false;
		boolean disabled = false;
		boolean isVolatile = false;
		boolean writeOnly = false;

		// If a DebugException is thrown, flags not yet read stay false, so the row falls back to a
		// plainer background instead of failing the paint.
		try {
			if (element instanceof PeripheralRegister) {
				readOnly = !((PeripheralRegister) element)
						.supportsValueModification();
				changed = ((PeripheralRegister) element).hasValueChanged();
				disabled = ((PeripheralRegister) element).isDisabled();
				isVolatile = ((PeripheralRegister) element).isVolatile();
				writeOnly = ((PeripheralRegister) element).isWriteOnly();
			}
			else if (element instanceof PeripheralRegisterGroup) {
				disabled = ((PeripheralRegisterGroup) element).isDisabled();
			}
		}
		catch (final DebugException e) {

		}

		// Precedence is disabled, then write-only, then read-only, then volatile; volatile maps to
		// null, which means the default background.
		if (disabled) {
			color = clrDISABLED;
		}
		else {
			if (writeOnly) {
				color = clr_WRITEONLY_BACKGROUND;
			}
			else if (readOnly) {
				color = clrREADONLY;
			}
			else if (isVolatile) {
				color = null;
			}

			// Write-only rows keep their color. Otherwise a changed value recolors only the VALUE
			// cell, and the rest of the row keeps its read-only or default shade.
			if (!writeOnly) {
				if (changed && (columnType == ColumnType.VALUE)) {
					if (color == clrREADONLY) {
						if (columnType == ColumnType.VALUE) {
							color = clrCHANGED;
						}
					}
					else {
						color = clrCHANGED;
					}
				}
			}
		}

		// A null color means nothing was chosen, so the base class default applies.
		return color == null ? super.getBackground(element) : color;
	}

	@Override
	public Font getFont(final Object element) {

		// Only the value column asks for the monospace font (the text font, got again after a
		// color change); null lets the viewer use its default font.
		if (columnType == ColumnType.VALUE) {
			if (monospaceFont == null) {
				monospaceFont = JFaceResources.getTextFont();
			}
			return monospaceFont;
		}

		return null;
	}

	@Override
	public Color getForeground(final Object element) {

		// Volatile is checked before disabled, so a disabled volatile register takes the volatile
		// color.
		Color color = clrFOREGROUND;
		if (element instanceof PeripheralRegister) {
			final PeripheralRegister el = (PeripheralRegister) element;
			if (el.isVolatile()) {
				color = clrVOLATILE_FOREGROUND;
			}
			else if (el.isDisabled()) {
				color = clrERROR_FOREGROUND;
			}
		}
		else if (element instanceof PeripheralRegisterGroup) {
			final PeripheralRegisterGroup el = (PeripheralRegisterGroup) element;
			// A disabled group without a message keeps the normal foreground; only one carrying an
			// error message is colored.
			if (el.isDisabled() && (el.getDisabledMessage() != null)) {
				color = clrERROR_FOREGROUND;
			}
		}

		return color;
	}

	@Override
	public Image getImage(final Object element) {

		// The icon appears only in the register column; its name is the element's IMAGE text,
		// resolved through the Activator.
		if (columnType == ColumnType.REGISTER) {
			return Activator.getDefault().getImage(getText(element, ColumnType.IMAGE));
		}

		return null;
	}

	/**
	 * Get general state text for tooltips
	 * 
	 * @param element
	 *            Element to get state for
	 * @return State information for this register
	 */
	public String getStateText(final Object element) {
		final StringBuilder state = new StringBuilder();

		if (element instanceof PeripheralRegisterGroup) {
			final PeripheralRegisterGroup group = (PeripheralRegisterGroup) element;
			if (group.isDisabled()) {
				state.append(sDISABLED);
			}
			else if (!group.supportsValueModification()) {
				state.append(sREADONLY);
			}
		}
		else if (element instanceof PeripheralRegister) {
			final PeripheralRegister reg = (PeripheralRegister) element;

			// Disabled takes precedence over read-only, so only one of the two is reported.
			if (reg.isDisabled()) {
				state.append(sDISABLED);
			}
			else if (!reg.supportsValueModification()) {

				// not modifiable means read only
				state.append(sREADONLY);
			}

			if (reg.isWriteOnly()) {
				appendText(state, EMPTY_STRING, sWRITEONLY);
			}
			else if (reg.isVolatile()) {
				appendText(state, EMPTY_STRING, sVOLATILE);
			}
		}

		return state.toString();
	}

	@Override
	public String getText(final Object element) {

		if (element instanceof PeripheralRegisterGroup) {
			return getText((PeripheralRegisterGroup) element, columnType);
		}
		else if (element instanceof PeripheralRegister) {
			return getText((PeripheralRegister) element, columnType);
		}

		// Anything other than a group or register gets no text.
		return null;
	}

	/**
	 * Get data for a particular field, column type and object
	 * 
	 * @param element
	 *            Register or group to fetch column for
	 * @param type
	 *            Column type
	 * @return String value to display in this column
	 */
	public String getText(final Object element, final ColumnType type) {

		if (element instanceof PeripheralRegisterGroup) {
			return getText((PeripheralRegisterGroup) element, type);
		}
		else if (element instanceof PeripheralRegister) {
			return getText((PeripheralRegister) element, type);
		}

		return null;
	}

	/**
	 * Fetch specific text per column and per register
	 * 
	 * @param register
	 *            Register to fetch column for
	 * @param type
	 *            Column type
	 * @return String value to display in this column
	 */
	public String getText(final PeripheralRegister register, final ColumnType type) {

		switch (type) {

		case ADDRESS:
			return register.getAddress();

		case DESCRIPTION:
			String name = null;
			String id = null;

			try {
				name = register.getName();
				id = register.getID();
			}
			catch (final DebugException e) {
			}

			// These placeholders keep the formatted description readable when the name or id could
			// not be read.
			if (name == null) {
				name = "NAME"; //$NON-NLS-1$
			}

			if (id == null) {
				id = "ID"; //$NON-NLS-1$
			}

			// Indexed arguments put the description first, e.g. description "Control", name "CR",
			// id "7" gives "Control\n[name=CR, id=7]".
			return String.format("%3$s\n[name=%1$s, id=%2$s]", name, id, //$NON-NLS-1$
					register.getDescription());

		case IMAGE:
			return register.getImageName();

		case OFFSET:

			// Fields have no offset of their own, so the offset column stays blank for them.
			if (register.isField()) {
				return null;
			}

			return register.getOffset();

		case REGISTER:
			try {
				// For names containing '@', only the part after the last '@' is shown, e.g.
				// "a@b@CTRL" gives "CTRL".
				if ((register.getName() != null) && register.getName().contains("@")) { //$NON-NLS-1$
					final String[] tokens = register.getName().split("\\@"); //$NON-NLS-1$
					return tokens[tokens.length - 1];
				}
				else {
					return register.getName();
				}
			}
			catch (final DebugException e) {
				return null;
			}

		case SIZE:
			return register.getSize();

		case TYPE:
			return register.getType();

		case VALUE:

			// Write-only is tested before disabled, so a disabled write-only register still shows
			// <writeonly>; in both cases the stored value string is not used.
			if (register.isWriteOnly()) {
				return "<writeonly>"; //$NON-NLS-1$
			}

			if (register.isDisabled()) {
				return "<memory location not accessible>"; //$NON-NLS-1$
			}

			return register.getValueString();
		}

		// Reached only for a ColumnType that has no case above.
		return sERROR + type; // error
	}

	/**
	 * Fetch specific text per column and per group
	 * 
	 * @param group
	 *            Group to fetch column for
	 * @param type
	 *            Column type
	 * @return String value to display in this column
	 */
	public String getText(final PeripheralRegisterGroup group, final ColumnType type) {

		switch (type) {

		case ADDRESS:
			return group.getAddress();

		case DESCRIPTION:

			String desc = group.getDescription();
			// The error message is appended only for a disabled group that has one, e.g. "UART0
			// [Error: read failed]".
			if (group.isDisabled()) {
				final String msg = group.getDisabledMessage();
				if (msg != null) {
					desc = String.format("%s [Error: %s]", desc, msg); //$NON-NLS-1$
				}
			}

			return desc;

		case IMAGE:
			return group.getImageName();

		case OFFSET:
			return group.getOffset();

		case REGISTER:
			try {
				return group.getName();
			}
			catch (final DebugException e) {
				return null;
			}

		case SIZE:
			return group.getSize();

		case TYPE:
			return group.getType();

		case VALUE:
			// Groups carry no value of their own.
			return null;
		}

		return sERROR + type; // error
	}

	@Override
	public String getToolTipText(final Object element) {

		// State is computed first but always appended last, after the column-specific text.
		final String state = getStateText(element);
		final StringBuilder tooltip = new StringBuilder();

		switch (columnType) {
		case ADDRESS:
			// The type leads with no separator; offset and size follow with their prefixes.
			tooltip.append(getText(element, ColumnType.TYPE));
			appendText(tooltip, sOFFSET, getText(element, ColumnType.OFFSET));
			appendText(tooltip, sSIZE, getText(element, ColumnType.SIZE));
			break;

		case VALUE:

			if (element instanceof PeripheralRegister) {

				final PeripheralRegister pr = (PeripheralRegister) element;

				// Enumerated values show the enumeration's description of the displayed value; any
				// failure leaves that part out.
				if (pr.isEnumeration()) {

					final PeripheralEnumeration penum = pr.getEnumeration();

					try {
						appendText(
								tooltip,
								EMPTY_STRING,
								penum.getEnumerationDescription((getText(
										element, ColumnType.VALUE))));
					}
					catch (final Exception e) {

					}
				}
				else {
					addValuesToTooltip(tooltip, element, pr);
				}
			}

			break;

		case REGISTER:
			// The register column tooltip shows the full description, including the name/id line.
			tooltip.append(getText(element, ColumnType.DESCRIPTION));
			break;

		default:
			appendText(tooltip, EMPTY_STRING, getText(element));
			break;
		}

		appendText(tooltip, EMPTY_STRING, state);

		// if len is still 0 then return null
		if (tooltip.length() == 0) {
			return null;
		}

		// wrap at some character width
		return Utils.wrapText(tooltip.toString(), 100);
	}

	/**
	 * Append the value in hex, decimal and binary form to the tooltip
	 * 
	 * @param tooltip
	 *            Current tooltip text
	 * @param element
	 *            Element whose value is shown
	 * @param pr
	 *            Register for the element
	 */
	private void addValuesToTooltip(final StringBuilder tooltip,
			final Object element, final PeripheralRegister pr) {
		long lval;
		int ival;

		final String val = getText(element);
		try {

			int size;
			if (pr.isField()) {
				// if it is a field just default to 4 bytes
				size = Integer.SIZE / Byte.SIZE;
			}
			else {
				// Integer.decode accepts forms like "4", "0x4" or "#4"; an unparseable size falls
				// through to the catch below.
				size = Integer.decode(pr.getSize());
			}

			// Sizes 1 and 2 decode as int, and every other size decodes as long; e.g. value "0x1F"
			// gives "0x1f, 31, 0b11111".
			switch (size) {
			case 1: // byte
			case 2: // short

				ival = Integer.decode(val);
				appendText(tooltip, "0x", Integer.toHexString(ival)); //$NON-NLS-1$
				appendText(tooltip, EMPTY_STRING, Integer.toString(ival));
				appendText(tooltip, "0b", Integer.toBinaryString(ival)); //$NON-NLS-1$
				break;

			default: // int or long
				lval = Long.decode(val);
				appendText(tooltip, "0x", Long.toHexString(lval)); //$NON-NLS-1$
				appendText(tooltip, EMPTY_STRING, Long.toString(lval));
				appendText(tooltip, "0b", Long.toBinaryString(lval)); //$NON-NLS-1$
				break;
			}

		}
		catch (final Exception e) {
			// Decoding happens before any append, so on failure the tooltip gets only the plain
			// value text.
			appendText(tooltip, EMPTY_STRING, getText(element));
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// Only this plug-in's color keys trigger a recolor; other theme changes are ignored.
		if (event.getProperty().startsWith("com.fenvavio.dsfdebug.peripheral.colors.")) { //$NON-NLS-1$
			setupColors();
			// The refresh repaints every row with the newly cached colors.
			viewer.refresh();
		}
	}

	/**
	 * Cache colors for this theme
	 */
	private void setupColors() {

		final IThemeManager themeManager = PlatformUI.getWorkbench()
				.getThemeManager();

		final ITheme currentTheme = themeManager.getCurrentTheme();
		final ColorRegistry colorRegistry = currentTheme.getColorRegistry();

		clrFOREGROUND = colorRegistry
				.get("com.fenvavio.dsfdebug.peripheral.colors.fore");
		clrREADONLY = colorRegistry
				.get("com.fenvavio.dsfdebug.peripheral.colors.readonly");
		clrCHANGED = colorRegistry
				.get("com.fenvavio.dsfdebug.peripheral.colors.changed");

		clrVOLATILE_FOREGROUND = colorRegistry
				.get("com.fenvavio.dsfdebug.peripheral.colors.volatileFore");
		// Error text shares the volatile foreground color; there is no separate key for it.
		clrERROR_FOREGROUND = clrVOLATILE_FOREGROUND;
		clr_WRITEONLY_BACKGROUND = colorRegistry
				.get("com.fenvavio.dsfdebug.peripheral.colors.writeonly");

		// if windows and not winxp then make a slightly different choice here
		if (Utils.isWindows() && !Utils.isWindowsXP()) {
			clrDISABLED = colorRegistry
					.get("com.fenvavio.dsfdebug.peripheral.colors.disabledVista");
		}
		else {
			clrDISABLED = colorRegistry
					.get("com.fenvavio.dsfdebug.peripheral.colors.disabled");
		}

		// null dependent fonts on color changes
		monospaceFont = null;
	}
}
