package com.valdador.pwfl.search.hibernate;

import org.hibernate.criterion.Criterion;

/**
 * A condition on the properties of an entity, as a Hibernate criterion.
 */
public interface HibernateFilter {

	Criterion buildCriterion();
}
