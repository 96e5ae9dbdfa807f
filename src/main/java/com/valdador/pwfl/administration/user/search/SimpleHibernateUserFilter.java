package com.valdador.pwfl.administration.user.search;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;

import lombok.Getter;

/**
 * A condition on one property of the users, which the user finder can read back.
 */
@Getter
public class SimpleHibernateUserFilter extends SimpleHibernateFilter {

    private final String property;

    private final Object value;

    public SimpleHibernateUserFilter(String property, Object value, FilterOperator operator) {
        super(property, value, operator);
        this.property = property;
        this.value = value;
    }
}
