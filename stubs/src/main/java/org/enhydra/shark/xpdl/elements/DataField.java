package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;

/** Stand-in for the workflow engine: an XPDL data field (a variable of a package or process). */
public class DataField extends XMLCollectionElement {

    public DataField() {
        super("DataField");
    }

    public DataType getDataType() {
        return (DataType) child("DataType");
    }

    public String getInitialValue() {
        return child("InitialValue").toValue();
    }

    public String getDescription() {
        return child("Description").toValue();
    }

    public ExtendedAttributes getExtendedAttributes() {
        return (ExtendedAttributes) child("ExtendedAttributes");
    }
}
