package org.enhydra.shark.xpdl;

/** Stand-in for the workflow engine: an XPDL element that holds a list of like elements. */
public class XMLCollection extends XMLElement {

    public XMLCollection(String name) {
        super(name);
    }

    /** Lists an element that stays the child of another. */
    public void addView(XMLElement element) {
        children.add(element);
    }

    public XMLElement get(int index) {
        return children.get(index);
    }

    public int size() {
        return children.size();
    }

    public XMLCollectionElement getCollectionElement(String id) {
        for (XMLElement element : children) {
            if (element instanceof XMLCollectionElement && ((XMLCollectionElement) element).getId().equals(id)) {
                return (XMLCollectionElement) element;
            }
        }
        return null;
    }
}
