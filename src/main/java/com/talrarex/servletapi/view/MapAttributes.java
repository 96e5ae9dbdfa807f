package com.talrarex.servletapi.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

/**
 * Named values as XML: each entry is an element named after its key. Read back from XML, the
 * entries are DOM elements.
 */
@XmlRootElement
public class MapAttributes
{
	@XmlAnyElement
	public List<Object> entries = new ArrayList<Object>();

	public MapAttributes() {
	}

	public MapAttributes(Map<String, String> map) {
		for (Map.Entry<String, String> entry : map.entrySet())
			entries.add(new JAXBElement<String>(new QName(entry.getKey()), String.class, entry.getValue()));
	}
}
