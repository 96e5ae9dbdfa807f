package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.framework.Plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A gadget that takes its labels and properties from the definition of its key; until it is
 * initialized with one it is not available.
 */
public abstract class AbstractGadget implements Gadget {

    private GadgetDefinition definition;

    private Map<String, Property<?>> properties = new LinkedHashMap<>();

    /**
     * Copies the definition's properties, each given to processProperty to take this gadget's own
     * values.
     */
    public void initialize(GadgetDefinition definition) {
        this.definition = definition;
        Map<String, Property<?>> initialized = new LinkedHashMap<>();
        for (Property<?> property : definition.getProperties().values()) {
            Property<?> copy = property.copy();
            processProperty(copy);
            initialized.put(copy.getName(), copy);
        }
        this.properties = initialized;
    }

    protected abstract void processProperty(Property<?> property);

    public boolean isAvailable() {
        return definition != null;
    }

    public Map<String, Property<?>> getProperties() {
        return properties;
    }

    public String getName() {
        return definition.getName();
    }

    public String getDescription() {
        return definition.getDescription();
    }

    public String getThumbnail() {
        return definition.getThumbnail();
    }

    public String getUrl() {
        return definition.getUrl();
    }

    public String getConfigurationScript() {
        return definition.getConfigurationScript();
    }

    public Integer getDefaultWidth() {
        return definition.getDefaultWidth();
    }

    public boolean isBorderHidden() {
        return definition.isBorderHidden();
    }

    public Plugin getPlugin() {
        return definition.getPlugin();
    }
}
