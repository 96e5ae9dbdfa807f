package com.valdador.pwfl.search.sql;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Order;

/**
 * Orders a criteria query by a column of the root table, named as in SQL rather than as a
 * property.
 */
public class NativeSQLOrder extends Order {

	private final String column;
	private final boolean ascending;

	public NativeSQLOrder(String column, boolean ascending) {
		super(column, ascending);
		this.column = column;
		this.ascending = ascending;
	}

	@Override
	public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) {
		return column + (ascending ? " asc" : " desc");
	}
}
