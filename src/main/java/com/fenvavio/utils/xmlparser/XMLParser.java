package com.fenvavio.utils.xmlparser;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Reading XML text with the JDK's DOM parser.
 */
public class XMLParser {

	/**
	 * The text from its first element to the end of its last: without the "<?xml ...?>" prolog
	 * and whatever comes before or after the document. Empty when the text holds no element.
	 */
	public static String removeXMLPrologEpiLog(String text) {
		String body = text.replaceFirst("(?s)^\\s*<\\?xml.*?\\?>", ""); //$NON-NLS-1$ //$NON-NLS-2$
		int start = body.indexOf('<');
		int end = body.lastIndexOf('>');
		return (start >= 0 && end > start) ? body.substring(start, end + 1) : ""; //$NON-NLS-1$
	}

	/**
	 * The root element of the document; document type declarations are refused.
	 */
	public static Element parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		return factory.newDocumentBuilder().parse(in).getDocumentElement();
	}
}
