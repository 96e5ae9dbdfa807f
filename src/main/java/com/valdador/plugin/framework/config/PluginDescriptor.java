/*
 * Reads plugin.xml into a key, a name and one ModuleDefinition per child element of the root. read
 * parses the stream, requires a non-empty key attribute on the root, and turns parser errors into
 * PluginsException. It leaves closing the stream to the caller.
 */
package com.valdador.plugin.framework.config;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Getter;
import org.w3c.dom.Element;

/**
 * The descriptor of a plugin, plugin.xml: the root element names the plugin by its key and name,
 * and each child element declares a module.
 */
@Getter
public class PluginDescriptor {

    /**
     * PluginManager looks for this name at the root of each plugin's folder or jar.
     */
    public static final String FILE_NAME = "plugin.xml";

    private final String key;
    private final String name;
    private final List<ModuleDefinition> moduleDefinitions;

    private PluginDescriptor(Element root) {
        this.key = root.getAttribute("key");
        this.name = root.getAttribute("name");
        // The list keeps the order of the child elements, which PluginManager follows when it
        // creates the modules.
        this.moduleDefinitions = XmlUtils.getChildElements(null, root).stream()
                .map(ModuleDefinition::new)
                .collect(Collectors.toList());
    }

    /**
     * An IOException from the stream passes through unchanged, while parser and XML errors become
     * PluginsException.
     */
    public static PluginDescriptor read(InputStream stream) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
            // A missing key attribute reads as an empty string and is rejected here; the name is
            // not checked and may stay empty.
            if (root.getAttribute("key").isEmpty()) {
                throw new PluginsException("Plugin descriptor has no key");
            }
            return new PluginDescriptor(root);
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new PluginsException("Could not read plugin descriptor", e);
        }
    }
}
