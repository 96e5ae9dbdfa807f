/*
 * Both methods follow one pattern: take the session from HibernateUtil, open a transaction, bind
 * every map entry as a named parameter, run the native SQL, then commit and return. A runtime
 * failure is rolled back and rethrown, and the session is closed in every case, so results are
 * handed back after the session is gone.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.Type;

/**
 * Runs the P0010 module's SQL on the program's database: a select whose columns are the named
 * scalars in their order (one scalar gives its values, more give arrays), and an update; the
 * values are bound to the query's named parameters.
 */
public class CreateQuery {

	@SuppressWarnings("unchecked")
	public List<Object[]> createHibrenateQuery(String sQuery, int nStart, int nLimit,
			LinkedHashMap<String, Type> hmQueryIds, Map<String, String> hmWhereCondition) {
		Session session = HibernateUtil.getSession();
		Transaction transaction = session.beginTransaction();
		try {
			NativeQuery<?> query = session.createSQLQuery(sQuery);
			for (Map.Entry<String, Type> scalar : hmQueryIds.entrySet()) {
				query.addScalar(scalar.getKey(), scalar.getValue());
			}
			bind(query, hmWhereCondition);
			// A start or limit of zero or less leaves that bound unset, so callers pass 0 for no
			// paging. For example, start 20 and limit 10 return the rows from the 21st to the
			// 30th.
			if (nStart > 0) {
				query.setFirstResult(nStart);
			}
			if (nLimit > 0) {
				query.setMaxResults(nLimit);
			}
			List<Object[]> result = (List<Object[]>) query.list();
			transaction.commit();
			return result;
		} catch (RuntimeException e) {
			transaction.rollback();
			throw e;
		} finally {
			HibernateUtil.closeSession();
		}
	}

	public int executeHibrenateQuery(String sQuery, Map<String, String> hmQueryValue, Map<String, String> hmWhereCondition) {
		Session session = HibernateUtil.getSession();
		Transaction transaction = session.beginTransaction();
		try {
			NativeQuery<?> query = session.createSQLQuery(sQuery);
			bind(query, hmQueryValue);
			// Both maps share one namespace of parameter names, and the where map is bound last.
			bind(query, hmWhereCondition);
			int count = query.executeUpdate();
			transaction.commit();
			return count;
		} catch (RuntimeException e) {
			transaction.rollback();
			throw e;
		} finally {
			HibernateUtil.closeSession();
		}
	}

	private void bind(NativeQuery<?> query, Map<String, String> values) {
		for (Map.Entry<String, String> value : values.entrySet()) {
			query.setParameter(value.getKey(), value.getValue());
		}
	}
}
