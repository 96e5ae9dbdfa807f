package com.valdador.pwfl.datasource;

/**
 * What a data source can be asked to do with its data.
 */
public enum DataSourceOperation {
	READ, INSERT, UPDATE, DELETE
}
