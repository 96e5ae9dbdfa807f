package com.talrarex.util.extension.P0056;

import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the XML documents that P0056 hands to the accounting system from ordered maps of data.
 */
public class P0056XmlTools {

	/**
	 * One element under the root per entry, in the map's order: a text value becomes the element's
	 * text (none for null), a map its child elements, and a list of row maps one child element per
	 * row, named by the row's "rowElementName" entry.
	 */
	public static Document generateXmlDocumentFromListOfData(String rootElementName, Map<String, ?> data)
			throws ParserConfigurationException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement(rootElementName);
		document.appendChild(root);
		appendData(document, root, data);
		return document;
	}

	private static void appendData(Document document, Element parent, Map<String, ?> data) {
		for (Map.Entry<String, ?> entry : data.entrySet()) {
			if ("rowElementName".equals(entry.getKey())) {
				continue;
			}
			Element element = document.createElement(entry.getKey());
			parent.appendChild(element);
			Object value = entry.getValue();
			if (value instanceof Map<?, ?> map) {
				appendData(document, element, (Map<String, ?>) map);
			} else if (value instanceof List<?> rows) {
				for (Object row : rows) {
					Map<String, ?> rowData = (Map<String, ?>) row;
					Element rowElement = document.createElement((String) rowData.get("rowElementName"));
					element.appendChild(rowElement);
					appendData(document, rowElement, rowData);
				}
			} else if (value != null) {
				element.setTextContent(value.toString());
			}
		}
	}
}
