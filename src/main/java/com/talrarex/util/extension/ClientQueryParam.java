package com.talrarex.util.extension;

import com.valdador.cuf.sql.query.type.SqlTypes;

/** A named parameter (:name) of a stored IFS query and its value; a COLLECTION's items stand as a list of values. */
public class ClientQueryParam {

	private final String name;
	private final Object value;
	private final SqlTypes type;

	public ClientQueryParam(String name, Object value) {
		this(name, value, null);
	}

	public ClientQueryParam(String name, Object value, SqlTypes type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public SqlTypes getType() {
		return type;
	}
}
