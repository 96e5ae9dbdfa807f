/*
 * Turns a gadget's properties into transfer DTOs and rewrites each value through a list of
 * name-keyed mappings. The public convertToDto chooses the mapping list once per gadget and finds
 * the first property named "type". It passes both into the private overload for each property.
 * That overload asks preparePropertyValue for a string and drops the property when the result is
 * null. Mapping keys join the gadget key, the type value if there is one, and the property name
 * with colons.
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

@Component
class ConfigurationDtoDashboardGadgetPropertyConverter {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationDtoDashboardGadgetPropertyConverter.class);

    @Autowired
    private PluginConfigurationTransferSupportService pluginConfigurationTransferSupportService;
    @Autowired
    private SystemConfigurationPropertiesMapperSupport systemConfigurationPropertiesMapperSupport;

    public List<ConfigurationDtoDashboardGadgetProperty> convertToDto(String pluginId, String gadgetKey, Collection<Property<?>> properties) {
        // Only the first property named "type" counts. Its value becomes the middle part of every
        // mapping key for this gadget, so a gadget without one uses two-part keys.
        Optional<Property<?>> gadgetTypeProperty = properties.stream().filter(prop -> prop.getName().equals("type")).findFirst();

        // Mappings are fetched once here rather than per property, and all properties of the
        // gadget share the same list.
        List<PluginConfigurationPropertiesMapping> propertiesMapping = getMappings(pluginId, gadgetKey);

        return properties.stream()
                .map(v -> convertToDto(v, gadgetKey, propertiesMapping, gadgetTypeProperty))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private ConfigurationDtoDashboardGadgetProperty convertToDto(Property<?> property, String gadgetKey, List<PluginConfigurationPropertiesMapping> propertiesMapping, Optional<Property<?>> gadgetTypeProperty) {
        String value = preparePropertyValue(property, gadgetKey, propertiesMapping, gadgetTypeProperty);

        return value != null ?
                new ConfigurationDtoDashboardGadgetProperty(property.getName(), value) :
                null;
    }

    /**
     * A non-blank plugin id selects the plugin's mapping list. A null, empty or whitespace id
     * falls back to the system mapping looked up by the gadget key that the caller passes in.
     */
    private List<PluginConfigurationPropertiesMapping> getMappings(String pluginId, String gadgetId) {
        if (StringUtils.isNotBlank(pluginId)) {
            return pluginConfigurationTransferSupportService.getMapping(pluginId);
        } else {
            return systemConfigurationPropertiesMapperSupport.getMapping(gadgetId);
        }
    }

    private String preparePropertyValue(Property<?> property,
                                        String gadgetKey,
                                        List<PluginConfigurationPropertiesMapping> propertiesMapping,
                                        Optional<Property<?>> gadgetTypeProperty) {
        if (property.getValue() != null) {
            // A type property whose value is null gives the same empty key as having no type
            // property at all.
            String typeKey = gadgetTypeProperty.map(typeValue -> Objects.toString(typeValue.getValue(), "")).orElse("");
            // Example: gadget key g1, type dashboard and property id give g1:dashboard:id. With no
            // type, the key is g1:id.
            String mappingPropertyName = gadgetKey + ":" + (typeKey.isEmpty() ? "" : typeKey + ":") + property.getName();
            for (PluginConfigurationPropertiesMapping propertyMapping : propertiesMapping) {
                // The first mapping whose property name equals the key decides the result, and
                // later matches are ignored.
                if (propertyMapping.getPropertyName().equals(mappingPropertyName)) {
                    String value = property.getValue().toString();

                    // Only the dashboard id before the first ';' is mapped, the rest is kept as is
                    if ("dashboard".equals(typeKey) && value.contains(";")) {
                        int firstSeparatorIndex = value.indexOf(";");
                        String dashboardIdValue = value.substring(0, firstSeparatorIndex);
                        // The remainder keeps its leading ';'. Example: 12;a;b with 12 mapped to
                        // 40 gives 40;a;b. With no mapping for 12, it stays 12;a;b.
                        String otherParametersValues = value.substring(firstSeparatorIndex);
                        String mappedDashboardId = propertyMapping.getMappedValue(dashboardIdValue).orElse(dashboardIdValue);

                        return mappedDashboardId + otherParametersValues;
                    } else {
                        // When getMappedValue gives an empty Optional, the original string is
                        // kept.
                        return propertyMapping.getMappedValue(value).orElse(value);
                    }
                }
            }

        }
        // Reached when no mapping name equals the key, or when the value is null. A non-null value
        // is returned unchanged as its string form, and a null value yields null.
        return property.getValue() != null ? property.getValue().toString() : null;
    }

}
