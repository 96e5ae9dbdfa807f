package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;

/** Stand-in for the workflow engine: an external package reference of an XPDL package. */
public class ExternalPackage extends XMLElement {

    public ExternalPackage() {
        super("ExternalPackage");
    }

    public String getHref() {
        return get("href");
    }
}
