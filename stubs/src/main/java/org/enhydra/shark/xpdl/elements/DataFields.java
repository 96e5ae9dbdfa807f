package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;

/** Stand-in for the workflow engine: the data fields of an XPDL package or process. */
public class DataFields extends XMLCollection {

    public DataFields() {
        super("DataFields");
    }

    public DataField getDataField(String id) {
        return (DataField) getCollectionElement(id);
    }
}
