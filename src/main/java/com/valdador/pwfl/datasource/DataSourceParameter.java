package com.valdador.pwfl.datasource;

import lombok.Value;

/**
 * An input or output parameter of a data source: its id, name and the name of its type.
 */
@Value
public class DataSourceParameter {

	String id;
	String name;
	String type;
}
