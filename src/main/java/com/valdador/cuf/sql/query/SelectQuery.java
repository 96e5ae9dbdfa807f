package com.valdador.cuf.sql.query;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A native SQL query that gives rows, with its named parameters.
 */
@Getter
public class SelectQuery {

	@Setter
	private String query;

	private final List<ParamValue> parameters = new ArrayList<>();

	public void addParameter(ParamValue parameter) {
		parameters.add(parameter);
	}
}
