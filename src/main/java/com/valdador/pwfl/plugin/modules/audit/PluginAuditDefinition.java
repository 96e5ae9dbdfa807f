/*
 * Mutable Lombok bean pairing a plugin id with its PluginAuditProvider, with getters, setters, an
 * empty constructor and an all-arguments constructor.
 */
package com.valdador.pwfl.plugin.modules.audit;

import com.valdador.pwfl.audit.plugin.PluginAuditProvider;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PluginAuditDefinition {

    private String pluginId;
    private PluginAuditProvider provider;

}
