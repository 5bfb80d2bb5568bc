package com.fenvavio.ctrlcenter.gui;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.target.TargetElement;
import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.ctrlcenter.Activator;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Edits the scripts of a debug configuration (its XML): one tab per script type, init, run and
 * connect, with the script's lines. On OK getData() is the XML with the edited scripts: a script
 * left empty is taken out, one written where there was none is added. The variables stay as they
 * are. A configuration that cannot be read is shown as such and given back unchanged.
 */
public class EditScriptsDialog extends Dialog {

	private static final String[] sSCRIPT_TYPES = { "init", "run", "connect" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private String xml;
	private TargetConfig targetConfig;
	private Text[] scriptTexts;

	public EditScriptsDialog(Shell shell) {
		super(shell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public void setData(String xml, TargetConfig targetConfig) {
		this.xml = xml;
		this.targetConfig = targetConfig;
	}

	/** The XML, with the edited scripts after OK. */
	public String getData() {
		return xml;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		String chip = (targetConfig != null) ? targetConfig.getPackage() : null;
		shell.setText((chip != null) ? "Edit scripts - " + chip : "Edit scripts"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		TargetElementDB db = new TargetElementDB();
		db.parseConfig(xml, Activator.getDefault().getPluginID(), null, targetConfig);
		if (db.getDB() == null) {
			new Label(area, SWT.NONE).setText("There is no debug configuration to edit"); //$NON-NLS-1$
			return area;
		}
		TabFolder folder = new TabFolder(area, SWT.NONE);
		folder.setLayoutData(new GridData(GridData.FILL_BOTH));
		scriptTexts = new Text[sSCRIPT_TYPES.length];
		for (int i = 0; i < sSCRIPT_TYPES.length; i++) {
			TabItem item = new TabItem(folder, SWT.NONE);
			item.setText(sSCRIPT_TYPES[i]);
			scriptTexts[i] = new Text(folder, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			scriptTexts[i].setFont(JFaceResources.getTextFont());
			String[] lines = db.getScript(sSCRIPT_TYPES[i]);
			scriptTexts[i].setText((lines != null) ? String.join("\n", lines) : ""); //$NON-NLS-1$ //$NON-NLS-2$
			item.setControl(scriptTexts[i]);
		}
		GridData gd = (GridData) folder.getLayoutData();
		gd.widthHint = 500;
		gd.heightHint = 250;
		return area;
	}

	@Override
	protected void okPressed() {
		if (scriptTexts != null) {
			try {
				Element root = XMLParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
				for (int i = 0; i < sSCRIPT_TYPES.length; i++) {
					setScript(root, sSCRIPT_TYPES[i], scriptTexts[i].getText().trim());
				}
				xml = AbstractXMLElement.toXML(new TargetElement(null, root));
			} catch (Exception e) {
				Activator.getDefault().reportException(e);
			}
		}
		super.okPressed();
	}

	// Puts the text in the root's script of that type, adding or removing the script element
	private static void setScript(Element root, String type, String text) {
		Element script = null;
		for (Node node = root.getFirstChild(); node != null && script == null; node = node.getNextSibling()) {
			if (node instanceof Element && TargetElement.sTYPE_SCRIPT.equals(((Element) node).getTagName()) && type.equals(((Element) node).getAttribute(TargetElement.sP_TYPE))) {
				script = (Element) node;
			}
		}
		if (text.isEmpty()) {
			if (script != null) {
				root.removeChild(script);
			}
			return;
		}
		if (script == null) {
			script = root.getOwnerDocument().createElement(TargetElement.sTYPE_SCRIPT);
			script.setAttribute(TargetElement.sP_TYPE, type);
			root.appendChild(script);
		}
		script.setTextContent("\n" + text + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
