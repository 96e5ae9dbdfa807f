package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;

/** Stand-in for the workflow engine: the subflow of an XPDL activity: the Id of the process it starts. */
public class SubFlow extends XMLCollectionElement {

    public SubFlow() {
        super("SubFlow");
    }
}
