package com.valdador.pwfl.xpdl;

import org.enhydra.shark.xpdl.XMLElement;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * Lowers the memory that a read-only parsed package holds: the texts and the names, ids and values
 * of its elements are interned, so that the many versions of a package that the cache keeps share
 * one copy of each.
 */
public class PackageXmlMemoryOptimizer {

	private static final String[] ATTRIBUTES = { "Id", "Name", "Value", "Href", "Type" };

	public void optimizeMemoryUsage(Package packageObj) {
		optimize(packageObj);
	}

	private void optimize(XMLElement element) {
		element.setValue(element.toValue().intern());
		for (String attribute : ATTRIBUTES) {
			String value = element.get(attribute);
			if (!value.isEmpty()) {
				element.set(attribute, value.intern());
			}
		}
		for (Object child : element.toElements()) {
			optimize((XMLElement) child);
		}
	}
}
