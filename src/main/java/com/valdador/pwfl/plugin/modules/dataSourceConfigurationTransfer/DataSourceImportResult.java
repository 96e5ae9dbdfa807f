/*
 * Counts returned by an import: declarations newly added and existing ones overwritten.
 */
package com.valdador.pwfl.plugin.modules.dataSourceConfigurationTransfer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataSourceImportResult {

    private Integer numberOfImportedSources;
    private Integer numberOfOverwrittenSources;
}
