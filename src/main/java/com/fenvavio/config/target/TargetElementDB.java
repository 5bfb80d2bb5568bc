package com.fenvavio.config.target;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.xmlparser.IXMLElement;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A debug configuration read from a template or from the XML a launch configuration keeps: the
 * variables of its scripts and the scripts. A configuration that cannot be read leaves it empty.
 */
public class TargetElementDB {

	private TargetElement root;

	public void parseConfig(URL url, String name) {
		parseConfig(url, name, null);
	}

	public void parseConfig(URL url, String name, TargetConfig targetConfig) {
		root = null;
		if (url != null) {
			try (InputStream in = url.openStream()) {
				root = new TargetElement(null, XMLParser.parse(in));
			} catch (Exception e) {
				Reporter.reportException(name, e);
			}
		}
	}

	public void parseConfig(String xml, String pluginId, String name, TargetConfig targetConfig) {
		root = null;
		if (xml != null && !xml.trim().isEmpty()) {
			try {
				root = new TargetElement(null, XMLParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
			} catch (Exception e) {
				Reporter.reportException(pluginId, e);
			}
		}
	}

	/** The root element, null when nothing was read. */
	public TargetElement getDB() {
		return root;
	}

	private Object[] find(int type) {
		return (root != null) ? IXMLElement.findType(new Object[] { root }, type) : new Object[0];
	}

	/** The variables of the scripts, by name. */
	public Properties[] getReplaceProperties() {
		Properties vars = new Properties();
		for (Object o : find(TargetElement.iTYPE_VARIABLE)) {
			TargetElement variable = (TargetElement) o;
			vars.setProperty(variable.getProperty(TargetElement.sP_NAME, ""), variable.getProperty(TargetElement.sP_VALUE, "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new Properties[] { vars };
	}

	/** The lines of the script of that type ("init", "run", "connect"), or null when there is none. */
	public String[] getScript(String type) {
		for (Object o : find(TargetElement.iTYPE_SCRIPT)) {
			TargetElement script = (TargetElement) o;
			if (type.equals(script.getProperty(TargetElement.sP_TYPE))) {
				String text = (script.getText() != null) ? script.getText().trim() : ""; //$NON-NLS-1$
				String[] lines = text.split("\r?\n"); //$NON-NLS-1$
				for (int i = 0; i < lines.length; i++) {
					lines[i] = lines[i].trim();
				}
				return lines;
			}
		}
		return null;
	}
}
