package com.fenvavio.config.target;

import com.fenvavio.utils.xmlparser.AbstractXMLElement;

import org.w3c.dom.Element;

/**
 * An element of a debug configuration: the root "debugConfiguration" (which targets it is for),
 * a "variable" of the scripts (name, value, description) or a "script" (type, lines as text).
 */
public class TargetElement extends AbstractXMLElement {

	public static final String sTYPE_CONFIGURATION = "debugConfiguration"; //$NON-NLS-1$
	public static final String sTYPE_VARIABLE = "variable"; //$NON-NLS-1$
	public static final String sTYPE_SCRIPT = "script"; //$NON-NLS-1$

	public static final int iTYPE_CONFIGURATION = 1;
	public static final int iTYPE_VARIABLE = 2;
	public static final int iTYPE_SCRIPT = 3;

	public static final String sP_NAME = "name"; //$NON-NLS-1$
	public static final String sP_VALUE = "value"; //$NON-NLS-1$
	public static final String sP_TYPE = "type"; //$NON-NLS-1$

	public TargetElement(TargetElement parent, Element element) {
		super(parent, element);
	}

	@Override
	protected AbstractXMLElement createChild(Element element) {
		return new TargetElement(this, element);
	}

	@Override
	public int getType() {
		switch (getTypeString()) {
		case sTYPE_CONFIGURATION:
			return iTYPE_CONFIGURATION;
		case sTYPE_VARIABLE:
			return iTYPE_VARIABLE;
		case sTYPE_SCRIPT:
			return iTYPE_SCRIPT;
		default:
			return 0;
		}
	}
}
