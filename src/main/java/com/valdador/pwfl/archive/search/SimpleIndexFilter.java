package com.valdador.pwfl.archive.search;

import com.valdador.pwfl.search.FilterOperator;

import java.util.Collection;
import java.util.Map;

/**
 * Compares one index of a document class with a value: equal, like without case (the value may
 * hold % wildcards) or among the values of a collection.
 */
public class SimpleIndexFilter implements IndexFilter {

	private final Long indexId;
	private final Object value;
	private final FilterOperator operator;

	public SimpleIndexFilter(Long indexId, Object value, FilterOperator operator) {
		this.indexId = indexId;
		this.value = value;
		this.operator = operator;
	}

	@Override
	public String toSql(Map<String, Object> params) {
		String column = "idx.idx000" + indexId;
		String param = "f" + params.size();
		params.put(param, value);
		switch (operator) {
			case ILIKE:
				return "lower(cast(" + column + " as varchar)) like lower(:" + param + ")";
			case IN:
				if (value instanceof Collection && ((Collection<?>) value).isEmpty()) {
					params.remove(param);
					return "1=0";
				}
				return column + " in (:" + param + ")";
			default:
				return column + " = :" + param;
		}
	}
}
