package com.valdador.pwfl.dashboard.internal.gadget;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;
import com.valdador.plugin.framework.Plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The definition of one of the system's own gadgets: its key, and what its bundled XML file says.
 */
public class SystemGadgetDefinition implements GadgetDefinition {

    private final String key;
    private final GadgetXml xml;

    public SystemGadgetDefinition(String key, GadgetXml xml) {
        this.key = key;
        this.xml = xml;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return xml.getName();
    }

    public String getDescription() {
        return xml.getDescription();
    }

    public String getThumbnail() {
        return xml.getThumbnail();
    }

    public String getUrl() {
        return xml.getUrl();
    }

    public String getConfigurationScript() {
        return xml.getConfigurationScript();
    }

    public Integer getDefaultWidth() {
        return xml.getDefaultWidth();
    }

    public boolean isBorderHidden() {
        return xml.isBorderHidden();
    }

    public Plugin getPlugin() {
        return xml.getPlugin();
    }

    /**
     * Copies of the declared properties, so a gadget that changes its values leaves the definition's
     * defaults alone.
     */
    public Map<String, Property<?>> getProperties() {
        Map<String, Property<?>> properties = new LinkedHashMap<>();
        xml.getProperties().forEach((name, property) -> properties.put(name, property.copy()));
        return properties;
    }
}
