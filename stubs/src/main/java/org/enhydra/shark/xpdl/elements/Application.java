package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollectionElement;

/** Stand-in for the workflow engine: an XPDL application: the program a tool calls, with its formal parameters. */
public class Application extends XMLCollectionElement {

    public Application() {
        super("Application");
    }

    public FormalParameters getFormalParameters() {
        return (FormalParameters) child("FormalParameters");
    }

    public ExtendedAttributes getExtendedAttributes() {
        return (ExtendedAttributes) child("ExtendedAttributes");
    }
}
