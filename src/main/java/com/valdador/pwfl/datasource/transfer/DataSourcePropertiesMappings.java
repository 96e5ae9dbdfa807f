package com.valdador.pwfl.datasource.transfer;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The parameter mappings of one data source type.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DataSourcePropertiesMappings {

	private String dataSourceType;
	private List<DataSourcePropertyMapping> mappings;
}
