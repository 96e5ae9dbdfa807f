/*
 * Builds one Hibernate junction from child filters; groups can hold groups, so nested AND and OR
 * conditions form a tree.
 */
package com.valdador.pwfl.search.hibernate;

import com.valdador.pwfl.search.LogicOperator;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Joins its filters with AND or OR; with no filters it matches everything.
 */
public class GroupHibernateFilter implements HibernateFilter {

	private final LogicOperator operator;
	private final List<HibernateFilter> filters = new ArrayList<>();

	public GroupHibernateFilter(LogicOperator operator) {
		this.operator = operator;
	}

	public void addFilter(HibernateFilter filter) {
		filters.add(filter);
	}

	@Override
	public Junction buildCriterion() {
		// Any operator but OR, null included, yields a conjunction.
		Junction junction = operator == LogicOperator.OR ? Restrictions.disjunction() : Restrictions.conjunction();
		for (HibernateFilter filter : filters) {
			// Children build fresh criteria on each call, so a filter added after a build shows up
			// in the next one.
			junction.add(filter.buildCriterion());
		}
		return junction;
	}
}
