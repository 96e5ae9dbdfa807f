/*
 * Runs a SelectQuery as native SQL in the current Hibernate session, inside a Spring transaction.
 * It binds each named parameter and returns each row as a map from column name to value.
 */
package com.valdador.cuf.sql.query;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class QueryExecutorImpl implements QueryExecutor {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	@Transactional
	@SuppressWarnings({ "unchecked", "deprecation" })
	public List<Map<String, Object>> list(SelectQuery query) {
		NativeQuery<?> sql = sessionFactory.getCurrentSession().createNativeQuery(query.getQuery());
		for (ParamValue parameter : query.getParameters()) {
			// A collection value is bound as a parameter list, so in (:codes) gets one placeholder
			// per item and its declared SQL type is not used.
			if (parameter.getValue() instanceof Collection) {
				sql.setParameterList(parameter.getName(), (Collection<?>) parameter.getValue());
			} else {
				sql.setParameter(parameter.getName(), parameter.getValue(), parameter.getType().getType());
			}
		}
		// This transformer makes each row a map keyed by column alias, which the unchecked cast
		// below depends on.
		sql.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
		return (List<Map<String, Object>>) sql.list();
	}
}
