package com.valdador.pwfl.datasource.cache;

/**
 * Which of the instance's reads a cached result comes from.
 */
public enum DataSourceExecutionMethod {
	EXECUTE_PARAMETERS_PAGINATION,
	EXECUTE_PARAMETERS_FILTERS_PAGINATION,
	GET_COUNTED_DATA_PARAMETERS_PAGINATION,
	GET_COUNTED_DATA_PARAMETERS_FILTERS_PAGINATION
}
