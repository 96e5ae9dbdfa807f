package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;

/** Stand-in for the workflow engine: an extended attribute of an XPDL element. */
public class ExtendedAttribute extends XMLElement {

    public ExtendedAttribute() {
        super("ExtendedAttribute");
    }

    public String getName() {
        return get("Name");
    }

    /** The Value attribute, or the element's text where the value is written as content. */
    public String getVValue() {
        return get("Value").isEmpty() ? toValue() : get("Value");
    }
}
