package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;

/** Stand-in for the workflow engine: the formal parameters of an XPDL process or application. */
public class FormalParameters extends XMLCollection {

    public FormalParameters() {
        super("FormalParameters");
    }
}
