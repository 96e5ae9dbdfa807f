package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;

/** Stand-in for the workflow engine: the implementation of an XPDL activity (none, tools or a subflow). */
public class Implementation extends XMLElement {

    public Implementation() {
        super("Implementation");
    }

    public ImplementationTypes getImplementationTypes() {
        return new ImplementationTypes(this);
    }
}
