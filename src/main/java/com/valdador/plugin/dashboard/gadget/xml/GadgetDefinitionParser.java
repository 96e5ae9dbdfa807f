/*
 * Turns a gadget's XML definition, read from a Spring Resource, into a GadgetXml. It parses the
 * whole file into a DOM and checks the root element. It then gathers the property elements into a
 * map in declaration order and keeps the first configuration script. Absent attributes, which DOM
 * reports as empty strings, become defaults or null.
 */
package com.valdador.plugin.dashboard.gadget.xml;

import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.util.XmlUtils;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

/**
 * Reads a gadget's definition file:
 * {@code <gadget name="" description="" thumbnail="" url="" default-width="" border-hidden="">},
 * with an optional {@code <configuration-script>} and
 * {@code <property name="" type="" value="" editable=""/>} elements.
 */
@Component
public class GadgetDefinitionParser {

    /**
     * The input stream is closed right after parsing, so everything below works on the in-memory
     * DOM; XML and I/O errors propagate to the caller.
     */
    public GadgetXml parse(Plugin plugin, Resource resource) throws Exception {
        Element gadget;
        try (InputStream in = resource.getInputStream()) {
            gadget = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        // Any other root, for example <dashboard>, stops parsing with a PluginsException naming
        // the tag found.
        if (!"gadget".equals(gadget.getTagName())) {
            throw new PluginsException("The root element of a gadget definition must be <gadget>, not <" + gadget.getTagName() + ">");
        }
        // LinkedHashMap keeps the order of the property elements; a repeated name replaces the
        // earlier value but keeps the earlier position.
        Map<String, Property<?>> properties = new LinkedHashMap<>();
        for (Element property : XmlUtils.getChildElements("property", gadget)) {
            // An empty or missing type becomes "text"; editable is true unless the attribute is
            // exactly "false", so "FALSE" or a missing attribute both leave the property editable.
            properties.put(property.getAttribute("name"), new GadgetXmlProperty(property.getAttribute("name"),
                    StringUtils.defaultIfEmpty(property.getAttribute("type"), "text"), property.getAttribute("value"),
                    !"false".equals(property.getAttribute("editable"))));
        }
        // Only the first configuration-script element counts, with its text trimmed; with none,
        // the script is null.
        String script = XmlUtils.getChildElements("configuration-script", gadget).stream()
                .map(Element::getTextContent).map(String::trim).findFirst().orElse(null);
        // A missing width becomes null, but a non-numeric one such as "wide" makes Integer.valueOf
        // throw NumberFormatException.
        String width = gadget.getAttribute("default-width");
        // An empty thumbnail becomes null, while name, description and url stay empty strings;
        // border-hidden is true only for "true" in any letter case.
        return new GadgetXml(plugin, gadget.getAttribute("name"), gadget.getAttribute("description"),
                StringUtils.defaultIfEmpty(gadget.getAttribute("thumbnail"), null), gadget.getAttribute("url"), script,
                width.isEmpty() ? null : Integer.valueOf(width), Boolean.parseBoolean(gadget.getAttribute("border-hidden")), properties);
    }
}
