package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;

/** Stand-in for the workflow engine: the external packages an XPDL package refers to. */
public class ExternalPackages extends XMLCollection {

    public ExternalPackages() {
        super("ExternalPackages");
    }
}
