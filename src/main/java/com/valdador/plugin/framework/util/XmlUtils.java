package com.valdador.plugin.framework.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * The direct child elements of a parent with a name, or all of them when the name is null.
     */
    public static List<Element> getChildElements(String name, Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && (name == null || name.equals(element.getTagName()))) {
                elements.add(element);
            }
        }
        return elements;
    }
}
