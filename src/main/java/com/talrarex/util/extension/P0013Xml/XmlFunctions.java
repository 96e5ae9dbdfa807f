package com.talrarex.util.extension.P0013Xml;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads an order sent as XML: the text of each element that holds no other element, by the
 * element's name; the texts of an element that repeats (one per item) are joined with ';'.
 */
public class XmlFunctions {

	/**
	 * The XML itself, or the path of its file.
	 */
	public static HashMap<String, String> parseXmlResponse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = xml.trim().startsWith("<") ? builder.parse(new InputSource(new StringReader(xml))) : builder.parse(new File(xml));
		HashMap<String, String> values = new HashMap<String, String>();
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (element.getElementsByTagName("*").getLength() == 0) {
				String name = element.getTagName();
				String text = element.getTextContent().trim();
				values.put(name, values.containsKey(name) ? values.get(name) + ";" + text : text);
			}
		}
		return values;
	}
}
