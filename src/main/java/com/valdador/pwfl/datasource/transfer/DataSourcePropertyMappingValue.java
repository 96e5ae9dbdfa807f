package com.valdador.pwfl.datasource.transfer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A parameter value as this installation holds it (base) and as the exported configuration carries
 * it (new).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DataSourcePropertyMappingValue {

	private Object baseValue;
	private Object newValue;
}
