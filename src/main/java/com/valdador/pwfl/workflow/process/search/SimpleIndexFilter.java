/*
 * Renders one comparison against a named parameter. The name comes from the size of the shared
 * params map, so filters rendered one after another get f0, f1 and so on.
 */
package com.valdador.pwfl.workflow.process.search;

import com.valdador.pwfl.search.FilterOperator;

import java.util.Collection;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Compares one index column with a value: equal (the default), like without case, or among the
 * values of a collection.
 */
@Getter
public class SimpleIndexFilter implements IndexFilter {

	private final String column;
	@Setter
	private Object value;
	private final FilterOperator operator;

	public SimpleIndexFilter(String column, Object value) {
		this(column, value, FilterOperator.EQ);
	}

	public SimpleIndexFilter(String column, Object value, FilterOperator operator) {
		this.column = column;
		this.value = value;
		this.operator = operator;
	}

	@Override
	public String toSql(Map<String, Object> params) {
		// With two values already in params, this filter binds :f2.
		String param = "f" + params.size();
		params.put(param, value);
		switch (operator) {
			case ILIKE:
				return "lower(cast(" + column + " as varchar)) like lower(:" + param + ")";
			case IN:
				if (value instanceof Collection && ((Collection<?>) value).isEmpty()) {
					// An empty collection becomes a condition that matches nothing, and its
					// parameter is removed because the SQL no longer uses it; SQL does not accept
					// an empty IN list.
					params.remove(param);
					return "1=0";
				}
				return column + " in (:" + param + ")";
			default:
				return column + " = :" + param;
		}
	}
}
