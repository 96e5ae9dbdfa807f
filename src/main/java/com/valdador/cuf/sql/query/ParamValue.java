package com.valdador.cuf.sql.query;

import com.valdador.cuf.sql.query.type.SqlTypes;

import lombok.Getter;

/**
 * A named parameter of a query (the name as it stands after the colon, e.g. "@id" for ":@id"),
 * its value and its SQL type.
 */
@Getter
public class ParamValue {

	private final String name;

	private final Object value;

	private final SqlTypes type;

	public ParamValue(String name, Object value, SqlTypes type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}
}
