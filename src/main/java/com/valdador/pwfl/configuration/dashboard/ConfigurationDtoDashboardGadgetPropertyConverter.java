/*
 * Converts a gadget's properties into name/value DTOs, rewriting values through property mappings
 * along the way. Mappings come from the plugin support service when a plugin id is given,
 * otherwise from the system mapper keyed by the gadget key. Each property is matched against a
 * mapping by a key built from the gadget key, the gadget's optional "type" value and the property
 * name. Properties with null values produce no DTO.
 */
package com.valdador.pwfl.configuration.dashboard;

import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadgetProperty;
import com.valdador.pwfl.configuration.plugins.PluginConfigurationTransferSupportService;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;
import com.valdador.pwfl.plugin.modules.configurationTransfer.SystemConfigurationPropertiesMapperSupport;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converter to convert Dashboard Gadget Properties to DTO.
 */
@Component
class ConfigurationDtoDashboardGadgetPropertyConverter {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationDtoDashboardGadgetPropertyConverter.class);

    @Autowired
    private PluginConfigurationTransferSupportService pluginConfigurationTransferSupportService;
    @Autowired
    private SystemConfigurationPropertiesMapperSupport systemConfigurationPropertiesMapperSupport;

    /**
     * The "type" property and the mappings are resolved once and shared by every property. If
     * several properties are named "type", the first one in the collection's iteration order is
     * used.
     */
    public List<ConfigurationDtoDashboardGadgetProperty> convertToDto(String pluginId, String gadgetKey, Collection<Property<?>> properties) {
        Optional<Property<?>> gadgetTypeProperty = properties.stream().filter(prop -> prop.getName().equals("type")).findFirst();
        List<PluginConfigurationPropertiesMapping> propertiesMapping = getMappings(pluginId, gadgetKey);

        return properties.stream()
                .map(property -> convertToDto(property, gadgetKey, propertiesMapping, gadgetTypeProperty))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns null when the value is null, and the public method filters those entries out.
     */
    private ConfigurationDtoDashboardGadgetProperty convertToDto(Property<?> property, String gadgetKey,
            List<PluginConfigurationPropertiesMapping> propertiesMapping, Optional<Property<?>> gadgetTypeProperty) {
        String value = preparePropertyValue(property, gadgetKey, propertiesMapping, gadgetTypeProperty);
        return value != null ?
                new ConfigurationDtoDashboardGadgetProperty(property.getName(), value) :
                null;
    }



    /**
     * A null, empty or whitespace pluginId selects the system mapper, which receives the gadget
     * key passed in as gadgetId.
     */
    private List<PluginConfigurationPropertiesMapping> getMappings(String pluginId, String gadgetId) {
        if (StringUtils.isNotBlank(pluginId)) {
            return pluginConfigurationTransferSupportService.getMapping(pluginId);
        } else {
            return systemConfigurationPropertiesMapperSupport.getMapping(gadgetId);
        }
    }

    /**
     * Returns the mapped value when a mapping name matches, otherwise the raw value as a string,
     * or null when the property has no value.
     */
    private String preparePropertyValue(Property<?> property, String gadgetKey,
            List<PluginConfigurationPropertiesMapping> propertiesMapping, Optional<Property<?>> gadgetTypeProperty) {
        if (property.getValue() != null) {
            // Resolves to an empty string when there is no type property or its value is null.
            String typeKey = gadgetTypeProperty
                    .filter(typeProperty -> typeProperty.getValue() != null)
                    .map(typeProperty -> typeProperty.getValue().toString())
                    .orElse("");

            // For gadget key "chart", type "pie" and property "color" the key is
            // "chart:pie:color"; with no type it is "chart:color". The type property is looked up
            // the same way, for example as "chart:pie:type".
            String mappingPropertyName = gadgetKey + ":" + (typeKey.isEmpty() ? "" : typeKey + ":") +
                    property.getName();

            // Only the first mapping whose name matches is used. If none matches, the loop ends
            // and the raw value is returned below.
            for (PluginConfigurationPropertiesMapping propertyMapping : propertiesMapping) {
                if (propertyMapping.getPropertyName().equals(mappingPropertyName)) {
                    String value = property.getValue().toString();
                    // The split applies only when the type is exactly "dashboard"; a dashboard
                    // value without ';' is mapped whole below. For example, "42;x=1" with 42
                    // mapped to 17 becomes "17;x=1".
                    if ("dashboard".equals(typeKey) && value.contains(";")) {
                        // only the dashboard id before the first ';' is mapped, the rest is kept as is
                        int firstSeparatorIndex = value.indexOf(";");
                        String dashboardIdValue = value.substring(0, firstSeparatorIndex);
                        String otherParametersValues = value.substring(firstSeparatorIndex);
                        String mappedDashboardId = propertyMapping.getMappedValue(dashboardIdValue)
                                .orElse(dashboardIdValue);
                        return mappedDashboardId + otherParametersValues;
                    }
                    // An empty Optional from the mapping means no mapped value exists, so the
                    // original string is kept.
                    return propertyMapping.getMappedValue(value)
                            .orElse(value);
                }
            }
        }
        // A null value yields null here, which makes the caller drop the property.
        return property.getValue() != null ? property.getValue().toString() : null;
    }
}
