package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.plugin.framework.Plugin;

import lombok.Getter;

/**
 * The plugin that a gadget comes from, as the page shows it.
 */
@Getter
public class PluginDto {

    private String key;
    private String name;

    public static PluginDto create(Plugin plugin) {
        PluginDto dto = new PluginDto();
        dto.key = plugin.getKey();
        dto.name = plugin.getPluginDescriptor().getName();
        return dto;
    }
}
