/*
 * Compares two lists of extended attributes and gives one XpdlElement for each difference, each
 * holding a single difference record. Each element points to the given parent, but the parent's
 * children are not changed here; addChildren on the parent does that.
 */
package com.valdador.pwfl.xpdl.internal.differences;

import com.valdador.pwfl.xpdl.XpdlElement;
import com.valdador.pwfl.xpdl.XpdlElementType;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifference;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifferenceType;
import com.valdador.pwfl.xpdl.differences.XpdlModificationType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.springframework.stereotype.Component;

/**
 * The differences of an element's extended attributes between two versions, by attribute name (the
 * first of a repeated name): each base attribute deleted or with a changed value, then each added
 * one.
 */
@Component
class XpdlDifferencesExtendedAttributes {

	public List<XpdlElement> getExtendedAttributesDifferences(List<ExtendedAttribute> baseAttributes, List<ExtendedAttribute> newAttributes,
			XpdlElement parent, String version) {
		Map<String, ExtendedAttribute> base = byName(baseAttributes);
		Map<String, ExtendedAttribute> updated = byName(newAttributes);
		List<XpdlElement> result = new ArrayList<>();
		base.forEach((name, attribute) -> {
			ExtendedAttribute newAttribute = updated.get(name);
			if (newAttribute == null) {
				// For a deleted attribute, its name is the old value.
				result.add(element(parent, version, XpdlElementDifferenceType.EXTENDED_ATTRIBUTE, XpdlModificationType.DELETED, name, null));
			} else if (!Objects.equals(attribute.getVValue(), newAttribute.getVValue())) {
				// A changed value records the old and new values but not the attribute's name.
				// Objects.equals treats two null values as equal.
				result.add(element(parent, version, XpdlElementDifferenceType.VALUE, XpdlModificationType.MODIFIED,
						attribute.getVValue(), newAttribute.getVValue()));
			}
		});
		// For an added attribute, its name is the new value. Example: base A=1, B=2 and new B=5,
		// D=4 give DELETED A, then MODIFIED 2 to 5, then ADDED D.
		updated.keySet().stream().filter(name -> !base.containsKey(name)).forEach(name -> result
				.add(element(parent, version, XpdlElementDifferenceType.EXTENDED_ATTRIBUTE, XpdlModificationType.ADDED, null, name)));
		return result;
	}

	private static Map<String, ExtendedAttribute> byName(List<ExtendedAttribute> attributes) {
		Map<String, ExtendedAttribute> byName = new LinkedHashMap<>();
		// Later attributes with a repeated name are ignored entirely, and LinkedHashMap keeps the
		// list's order.
		attributes.forEach(attribute -> byName.putIfAbsent(attribute.getName(), attribute));
		return byName;
	}

	private static XpdlElement element(XpdlElement parent, String version, XpdlElementDifferenceType type, XpdlModificationType modification,
			String oldValue, String newValue) {
		return new XpdlElement(XpdlElementType.EXTENDED_ATTRIBUTE, List.of(XpdlElementDifference.builder().version(version)
				.xpdlElementDifferenceType(type).modificationType(modification).oldValue(oldValue).newValue(newValue).build()), parent);
	}
}
