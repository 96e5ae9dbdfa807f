/*
 * Builds gadget transfer DTOs from dashboard gadgets. Each DTO combines a layout converted here,
 * the plugin key, and properties converted by the injected property converter. The list form
 * converts every gadget first and sorts afterwards, so the sort sees the display value with the
 * property text already appended.
 */
package com.valdador.pwfl.configuration.dashboard;

import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadget;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadgetProperty;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoGadgetLayout;
import com.valdador.pwfl.dashboard.internal.DashboardGadget;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ConfigurationDtoDashboardGadgetConverter {
    @Autowired
    private ConfigurationDtoDashboardGadgetPropertyConverter configurationDtoDashboardGadgetPropertyConverter;

    public List<ConfigurationDtoDashboardGadget> convertToDto(List<DashboardGadget> gadgets) {
        return gadgets.stream()
                .map(this::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public ConfigurationDtoDashboardGadget convertToDto(DashboardGadget gadget) {
        ConfigurationDtoGadgetLayout layout = new ConfigurationDtoGadgetLayoutConverter().convertToDto(gadget.getLayout());
        // A gadget without a plugin gets an empty key, which makes the property converter use the
        // system mapping for the gadget key.
        String pluginKey = gadget.getPlugin() != null ? gadget.getPlugin().getKey() : "";
        List<ConfigurationDtoDashboardGadgetProperty> properties = configurationDtoDashboardGadgetPropertyConverter
                .convertToDto(pluginKey, gadget.getKey(), gadget.getProperties().values());
        ConfigurationDtoDashboardGadget dto = new ConfigurationDtoDashboardGadget(gadget.getName(),
                gadget.getKey(),
                pluginKey,
                layout,
                properties);

        // Example: display value Chart with properties a and b becomes "Chart (a, b)", using each
        // property's toString. With no properties, the value stays as the DTO constructor set it.
        if (!dto.getProperties().getList().isEmpty()) {
            // Append the gadget properties to the display value
            dto.getMetadata().setDisplayValue(dto.getMetadata().getDisplayValue() +
                    " (" +
                    dto.getProperties().getList()
                        .stream()
                        .map(ConfigurationDtoDashboardGadgetProperty::toString)
                        .collect(Collectors.joining(", ")) + ")");

        }
        return dto;
    }
}
