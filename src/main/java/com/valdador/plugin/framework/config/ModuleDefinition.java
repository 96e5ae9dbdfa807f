package com.valdador.plugin.framework.config;

import org.w3c.dom.Element;

/**
 * An element of a plugin descriptor that declares a module; its name is the module's type.
 */
public class ModuleDefinition {

    private final Element element;

    public ModuleDefinition(Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getTagName();
    }

    public Element getElement() {
        return element;
    }
}
