/*
 * Renders its child filters in order into the same params map and joins them inside one pair of
 * parentheses with the group's operator.
 */
package com.valdador.pwfl.workflow.process.search;

import com.valdador.pwfl.search.LogicOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Joins filters with AND or OR.
 */
public class GroupIndexFilter implements IndexFilter {

	private final LogicOperator operator;
	private final List<IndexFilter> filters = new ArrayList<>();

	public GroupIndexFilter(LogicOperator operator) {
		this.operator = operator;
	}

	public void addFilter(IndexFilter filter) {
		filters.add(filter);
	}

	@Override
	public String toSql(Map<String, Object> params) {
		if (filters.isEmpty()) {
			// An empty group is neutral: AND over nothing is true, OR over nothing is false.
			return operator == LogicOperator.AND ? "1=1" : "1=0";
		}
		// Two equality children under OR, rendered into an empty map, give (a = :f0 OR b = :f1).
		return filters.stream().map(filter -> filter.toSql(params))
				.collect(Collectors.joining(" " + operator.name() + " ", "(", ")"));
	}
}
