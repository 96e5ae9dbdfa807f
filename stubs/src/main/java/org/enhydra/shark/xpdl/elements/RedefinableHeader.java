package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLElement;

/** Stand-in for the workflow engine: the header of an XPDL package that names its author. */
public class RedefinableHeader extends XMLElement {

    public RedefinableHeader() {
        super("RedefinableHeader");
    }

    public String getAuthor() {
        return child("Author").toValue();
    }
}
