package com.fenvavio.utils.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog made of gadgets, in their order, with the title and message at the top. On OK each
 * gadget takes its widget's value; getValues() then gives those of the gadgets with an id.
 */
public class GadgetDialog extends TitleAreaDialog {

	private final String title;
	private final String message;
	private GadgetData[] gadgets = new GadgetData[0];

	public GadgetDialog(Shell shell, String title, String message) {
		super(shell);
		this.title = title;
		this.message = message;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public void setData(GadgetData gadget) {
		setData(new GadgetData[] { gadget });
	}

	public void setData(GadgetData[] gadgets) {
		this.gadgets = gadgets;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(title);
		setMessage(message);
		Composite comp = new Composite(area, SWT.NO_RADIO_GROUP);
		comp.setLayout(new GridLayout(1, false));
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		// gadgets go into the last container made, the containers into the dialog
		Composite current = comp;
		for (GadgetData gadget : gadgets) {
			Control control = gadget.createControl((gadget instanceof GadgetComposite) ? comp : current);
			if (gadget instanceof GadgetComposite) {
				current = (Composite) control;
			} else if (gadget instanceof GadgetRadioButton) {
				control.addListener(SWT.Selection, e -> selectRadio((GadgetRadioButton) gadget));
			}
		}
		return area;
	}

	private void selectRadio(GadgetRadioButton selected) {
		if (selected.button.getSelection()) {
			for (GadgetData gadget : gadgets) {
				if (gadget instanceof GadgetRadioButton && gadget != selected && ((GadgetRadioButton) gadget).group == selected.group) {
					((GadgetRadioButton) gadget).button.setSelection(false);
				}
			}
		}
	}

	@Override
	protected void okPressed() {
		for (GadgetData gadget : gadgets) {
			gadget.setValue(gadget.getWidgetValue());
		}
		super.okPressed();
	}

	/** The values of the gadgets with an id, in order (as they were on OK). */
	public String[] getValues() {
		List<String> values = new ArrayList<String>();
		for (GadgetData gadget : gadgets) {
			if (gadget.id != null) {
				values.add(gadget.getValue());
			}
		}
		return values.toArray(new String[values.size()]);
	}
}
