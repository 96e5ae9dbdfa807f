package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;

/** Stand-in for the workflow engine: the applications of an XPDL package or process. */
public class Applications extends XMLCollection {

    public Applications() {
        super("Applications");
    }
}
