/*
 * Reads attributes from the DOM element behind a module definition. The definition overload treats
 * the attribute as required and throws PluginsException when it is absent. The element overloads
 * either fall back to a default or return null when the attribute is optional. An attribute that
 * is present but empty is returned as it is and is not replaced by the default.
 */
package com.valdador.plugin.framework.support.module;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.ModuleDefinition;

import org.w3c.dom.Element;

/**
 * Reads the attributes of a module's descriptor element.
 */
public final class ModuleHelper {

    private ModuleHelper() {
    }

    public static boolean hasAttribute(String name, ModuleDefinition definition) {
        return definition.getElement().hasAttribute(name);
    }

    public static String getAttribute(String name, ModuleDefinition definition) {
        // Delegates with required set to true, so a missing attribute fails instead of returning
        // null.
        return getAttribute(name, definition.getElement(), true);
    }

    public static String getAttribute(String name, Element element, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    public static String getAttribute(String name, Element element, boolean required) {
        if (!element.hasAttribute(name)) {
            // A required attribute that is missing becomes an error naming both the attribute and
            // the tag; an optional one yields null.
            if (required) {
                throw new PluginsException("Attribute [" + name + "] is required on <" + element.getTagName() + ">");
            }
            return null;
        }
        return element.getAttribute(name);
    }
}
