package org.enhydra.shark.xpdl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the workflow engine: an element of a parsed XPDL document, with its attributes,
 * text, child elements and parent.
 */
public class XMLElement implements Serializable {

    private final String name;
    private XMLElement parent;
    private String value = "";
    private final Map<String, String> attributes = new HashMap<>();
    protected final List<XMLElement> children = new ArrayList<>();

    public XMLElement(String name) {
        this.name = name;
    }

    public String toName() {
        return name;
    }

    public String toValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public XMLElement getParent() {
        return parent;
    }

    public String get(String attribute) {
        return attributes.getOrDefault(attribute, "");
    }

    public void set(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void add(XMLElement child) {
        child.parent = this;
        children.add(child);
    }

    /** The first child of that name; an empty one, which the document does not hold, where there is none. */
    public XMLElement child(String childName) {
        for (XMLElement child : children) {
            if (child.toName().equals(childName)) {
                return child;
            }
        }
        XMLElement child = XMLUtil.create(childName);
        child.parent = this;
        return child;
    }

    public boolean has(String childName) {
        return children.stream().anyMatch(child -> child.toName().equals(childName));
    }

    /** The child elements, in document order. */
    @SuppressWarnings("rawtypes")
    public ArrayList toElements() {
        return new ArrayList<>(children);
    }

    public List<XMLElement> children(String childName) {
        List<XMLElement> found = new ArrayList<>();
        for (XMLElement child : children) {
            if (child.toName().equals(childName)) {
                found.add(child);
            }
        }
        return found;
    }
}
