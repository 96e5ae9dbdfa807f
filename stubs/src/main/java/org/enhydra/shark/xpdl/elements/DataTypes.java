package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;

/** Stand-in for the workflow engine: the choice of type inside an XPDL data type. */
public class DataTypes {

    private final XMLElement dataType;

    DataTypes(XMLElement dataType) {
        this.dataType = dataType;
    }

    public BasicType getBasicType() {
        return (BasicType) dataType.child("BasicType");
    }
}
