package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;

/** Stand-in for the workflow engine: the activities of an XPDL process or activity set. */
public class Activities extends XMLCollection {

    public Activities() {
        super("Activities");
    }
}
