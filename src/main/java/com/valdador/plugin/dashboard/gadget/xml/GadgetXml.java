package com.valdador.plugin.dashboard.gadget.xml;

import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.framework.Plugin;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A gadget's definition as its XML file gives it: labels, page, width, border, configuration script
 * and properties, with the plugin that ships it (none for the system's own gadgets).
 */
@Getter
@AllArgsConstructor
public class GadgetXml {

    private final Plugin plugin;
    private final String name;
    private final String description;
    private final String thumbnail;
    private final String url;
    private final String configurationScript;
    private final Integer defaultWidth;
    private final boolean borderHidden;
    private final Map<String, Property<?>> properties;
}
