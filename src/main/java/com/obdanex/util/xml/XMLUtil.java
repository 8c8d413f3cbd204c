/*
 * Renders JDOM content as text: an element indented for reading, and a whole document in compact
 * form with whitespace trimmed.
 */
package com.obdanex.util.xml;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * XML as text, through JDOM's outputter.
 */
public final class XMLUtil
{
	public static String prettyElementString(Element element)
	{
		return(new XMLOutputter(Format.getPrettyFormat()).outputString(element));
	}
	
	public static String compactDocumentString(Document document)
	{
		return(new XMLOutputter(Format.getCompactFormat()).outputString(document));
	}
}
