/*
 * Runs a builder's native SQL in the current Hibernate session inside a read-only transaction and
 * answers each row as a map keyed by column alias.
 */
package com.valdador.pwfl.search.sql;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SQLFinderImpl implements SQLFinder {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> find(SQLBuilder builder) {
		SQLQuery sql = sessionFactory.getCurrentSession().createSQLQuery(builder.getQuery());
		// Scalars are declared in the order they were added, each with its Hibernate type.
		builder.getScalars().forEach(sql::addScalar);
		builder.getParameters().forEach((name, value) -> {
			// A collection binds as a parameter list, so one named parameter can fill an IN list.
			if (value instanceof Collection) {
				sql.setParameterList(name, (Collection<?>) value);
			} else {
				sql.setParameter(name, value);
			}
		});
		sql.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
		return sql.list();
	}
}
