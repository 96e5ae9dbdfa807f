package com.valdador.pwfl.workflow.variable.type;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

/**
 * Reads the extended attributes of an XPDL element; a missing attribute list has no attributes.
 */
public final class ExtAttrUtils {

	private ExtAttrUtils() {
	}

	public static boolean hasExtAttr(ExtendedAttributes attributes, String name) {
		return attributes != null && attributes.getFirstExtendedAttributeForName(name) != null;
	}

	/**
	 * Whether an attribute of that name holds that value (case aside).
	 */
	public static boolean hasExtAttr(ExtendedAttributes attributes, String name, String value) {
		if (attributes == null) {
			return false;
		}
		for (ExtendedAttribute attribute : attributes.getElementsForName(name)) {
			if (value.equalsIgnoreCase(attribute.getVValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The value of the first attribute of that name; null when there is none.
	 */
	public static String getExtAttrValue(ExtendedAttributes attributes, String name) {
		ExtendedAttribute attribute = attributes == null ? null : attributes.getFirstExtendedAttributeForName(name);
		return attribute == null ? null : attribute.getVValue();
	}
}
