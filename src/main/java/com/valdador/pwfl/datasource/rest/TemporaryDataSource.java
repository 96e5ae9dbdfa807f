package com.valdador.pwfl.datasource.rest;

import com.valdador.pwfl.datasource.DataSourceDto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A data source made from a declaration that is not stored: the key under which it is kept for
 * the calls that read and change its data, and its declaration and parameters.
 */
@Getter
@AllArgsConstructor
public class TemporaryDataSource {

	private final String uuid;
	private final DataSourceDto dataSource;
}
