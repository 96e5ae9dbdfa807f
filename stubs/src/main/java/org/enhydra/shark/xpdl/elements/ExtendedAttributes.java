package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;

import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLElement;

/** Stand-in for the workflow engine: the extended attributes (Name, Value) of an XPDL element. */
public class ExtendedAttributes extends XMLCollection {

    public ExtendedAttributes() {
        super("ExtendedAttributes");
    }

    public ExtendedAttribute getFirstExtendedAttributeForName(String name) {
        for (XMLElement element : children) {
            if (((ExtendedAttribute) element).getName().equals(name)) {
                return (ExtendedAttribute) element;
            }
        }
        return null;
    }

    public ArrayList<ExtendedAttribute> getElementsForName(String name) {
        ArrayList<ExtendedAttribute> found = new ArrayList<>();
        for (XMLElement element : children) {
            if (((ExtendedAttribute) element).getName().equals(name)) {
                found.add((ExtendedAttribute) element);
            }
        }
        return found;
    }

    public boolean containsElement(String name) {
        return getFirstExtendedAttributeForName(name) != null;
    }
}
