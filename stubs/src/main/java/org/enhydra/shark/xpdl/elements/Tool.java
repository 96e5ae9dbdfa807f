package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;

/** Stand-in for the workflow engine: a tool of an XPDL activity: the application it calls and the actual parameters. */
public class Tool extends XMLCollectionElement {

    public Tool() {
        super("Tool");
    }

    public ExtendedAttributes getExtendedAttributes() {
        return (ExtendedAttributes) child("ExtendedAttributes");
    }
}
