package com.valdador.pwfl.configuration.plugins.mapper;

import java.util.Map;
import java.util.Optional;

/**
 * How the values of a property are rewritten in the configuration transfer: the property's name
 * (such as "gadgetKey:type:property") and, for each value, the value that takes its place.
 */
public class PluginConfigurationPropertiesMapping {

    private final String propertyName;
    private final Map<String, String> values;

    public PluginConfigurationPropertiesMapping(String propertyName, Map<String, String> values) {
        this.propertyName = propertyName;
        this.values = values;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Optional<String> getMappedValue(String value) {
        return Optional.ofNullable(values.get(value));
    }
}
