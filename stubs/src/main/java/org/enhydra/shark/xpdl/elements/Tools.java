package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;

/** Stand-in for the workflow engine: the tools of an XPDL activity's implementation. */
public class Tools extends XMLCollection {

    public Tools() {
        super("Tools");
    }
}
