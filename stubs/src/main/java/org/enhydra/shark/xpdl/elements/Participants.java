package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;

/** Stand-in for the workflow engine: the participants of an XPDL package or process. */
public class Participants extends XMLCollection {

    public Participants() {
        super("Participants");
    }
}
