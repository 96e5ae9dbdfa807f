package com.valdador.pwfl.datasource.rest;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A registered data source type as the list of types shows it.
 */
@Getter
@AllArgsConstructor
public class DataSourceTypeDto {

	private final String id;
	private final String name;
	private final String description;
}
