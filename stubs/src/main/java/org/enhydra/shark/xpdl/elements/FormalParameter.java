package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;

/** Stand-in for the workflow engine: an XPDL formal parameter (IN, OUT or INOUT). */
public class FormalParameter extends XMLCollectionElement {

    public FormalParameter() {
        super("FormalParameter");
    }

    public DataType getDataType() {
        return (DataType) child("DataType");
    }

    public String getMode() {
        return get("Mode");
    }
}
