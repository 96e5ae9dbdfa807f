/*
 * Mutable Lombok bean linking a plugin id to its DataSourceConfigurationTransferProvider; the
 * transfer service reads only the provider, from which it collects per-type property mappings.
 */
package com.valdador.pwfl.plugin.modules.dataSourceConfigurationTransfer;

import com.valdador.pwfl.datasource.transfer.DataSourceConfigurationTransferProvider;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DataSourceConfigurationTransferDefinition {

    private String pluginId;
    private DataSourceConfigurationTransferProvider provider;
}
