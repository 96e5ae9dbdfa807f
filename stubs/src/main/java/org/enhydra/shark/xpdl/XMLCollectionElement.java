package org.enhydra.shark.xpdl;

/** Stand-in for the workflow engine: an XPDL element that is known by its Id in a collection. */
public class XMLCollectionElement extends XMLElement {

    public XMLCollectionElement(String name) {
        super(name);
    }

    public String getId() {
        return get("Id");
    }

    public String getName() {
        return get("Name");
    }
}
