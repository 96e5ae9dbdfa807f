package com.valdador.pwfl.search.hibernate;

import com.valdador.pwfl.search.FilterOperator;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Compares one property with a value: equal, like without case (the value may hold % wildcards) or
 * among the values of a collection.
 */
public class SimpleHibernateFilter implements HibernateFilter {

	private final String property;
	private final Object value;
	private final FilterOperator operator;

	public SimpleHibernateFilter(String property, Object value, FilterOperator operator) {
		this.property = property;
		this.value = value;
		this.operator = operator;
	}

	@Override
	public Criterion buildCriterion() {
		switch (operator) {
			case ILIKE:
				return Restrictions.ilike(property, value);
			case IN:
				return Restrictions.in(property, (Collection<?>) value);
			default:
				return Restrictions.eq(property, value);
		}
	}
}
