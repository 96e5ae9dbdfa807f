/*
 * A gadget placed on a system dashboard, identified by a system gadget id string and built from a
 * gadget definition, a layout and a map of default property values. Its numeric id is always null.
 * Defaults are applied to properties by name in processProperty.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class SystemDashboardGadget extends AbstractGadget {

    private String id;
    @Getter
    private String key;
    @Getter @Setter
    private SystemDashboard systemDashboard;
    @Getter
    private Layout layout;
    @Getter
    private Map<String, Property<?>> defaultProperties;

    @Override
    public Long getId() {
        return null;
    }

    @Override
    public Dashboard getDashboard() {
        return systemDashboard;
    }

    public String getSystemGadgetId() {
        return id;
    }

    /**
     * defaultProperties is assigned ahead of initialize so the map is already in place for
     * processProperty, which reads it.
     */
    public SystemDashboardGadget(String systemGadgetId, GadgetDefinition gadgetDefinition, Layout layout, Map<String, Property<?>> defaultProperties) {
        this.id = systemGadgetId;
        this.key = gadgetDefinition.getKey();
        this.defaultProperties = defaultProperties;
        initialize(gadgetDefinition);
        this.layout = layout;
    }

    @Override
    protected void processProperty(Property<?> property) {
        // Properties without an entry in the defaults keep their values; matches by name copy both
        // the raw value and the editable flag. The defaults map must not be null.
        Property<?> defaultProperty = defaultProperties.get(property.getName());
        if (defaultProperty != null){
            property.setRawValue(defaultProperty.getRawValue());
            property.setEditable(defaultProperty.isEditable());
        }
    }
}
