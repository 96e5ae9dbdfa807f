package com.valdador.pwfl.datasource.rest;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of an export request: a declaration by its id, or, as a definition, all the
 * declarations of the type with that id.
 */
@Getter
@Setter
public class DataSourceExportDto {

	private String id;
	private boolean definition;
}
