package com.valdador.pwfl.datasource.transfer;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * How one parameter's values are rewritten: each base value becomes its new value on export and
 * back on import; on import an unknown value may take the default.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DataSourcePropertyMapping {

	private String propertyName;
	private List<DataSourcePropertyMappingValue> values;
	private boolean setDefaultValueOnImport;
	private Object defaultValue;
}
