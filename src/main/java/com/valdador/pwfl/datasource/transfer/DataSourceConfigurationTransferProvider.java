package com.valdador.pwfl.datasource.transfer;

import java.util.List;

/**
 * What a plug-in gives the data sources' configuration transfer: for its data source types, the
 * parameters whose values are rewritten on export and import.
 */
public interface DataSourceConfigurationTransferProvider {

	List<DataSourcePropertiesMappings> getPropertiesMappings();
}
