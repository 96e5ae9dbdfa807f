package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;

/** Stand-in for the workflow engine: the basic type (STRING, INTEGER, ...) of an XPDL data type. */
public class BasicType extends XMLElement {

    public BasicType() {
        super("BasicType");
    }

    public String getType() {
        return get("Type");
    }
}
