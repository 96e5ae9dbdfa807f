package com.valdador.pwfl.support;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;

/**
 * Reads the entities of the class that the subclass names as its first type argument, in the
 * session of the thread's transaction.
 */
public class HibernateBaseDao<T, ID> implements BaseDao<T, ID> {

	protected final Class<T> entityClass;

	@Autowired
	private SessionFactory sessionFactory;

	@SuppressWarnings("unchecked")
	protected HibernateBaseDao() {
		this.entityClass = (Class<T>) GenericTypeResolver.resolveTypeArguments(getClass(), HibernateBaseDao.class)[0];
	}

	protected HibernateBaseDao(Class<T> entityClass, SessionFactory sessionFactory) {
		this.entityClass = entityClass;
		this.sessionFactory = sessionFactory;
	}

	public Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	private DetachedCriteria criteria(String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(entityClass);
		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		if (joins.length > 0) {
			dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		}
		return dc;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get(ID id, String... joins) {
		if (joins.length == 0) {
			return getSession().get(entityClass, (java.io.Serializable) id);
		}
		// the fetched collections' rows are all read (findOne's one-row limit would cut them to their first element)
		return (T) criteria(joins).add(Restrictions.idEq(id)).getExecutableCriteria(getSession()).uniqueResult();
	}

	@Override
	public List<T> getAll(String... joins) {
		return findByCriteria(criteria(joins));
	}

	@Override
	public T getByField(String field, Object value, String... joins) {
		if (joins.length == 0) {
			return findOne(criteria().add(Restrictions.eq(field, value)));
		}
		// as in get: the fetched collections' rows are all read, and the first entity of them is given
		return findByCriteria(criteria(joins).add(Restrictions.eq(field, value))).stream().findFirst().orElse(null);
	}

	@Override
	public T findOneByProperty(String property, Object value, String... joins) {
		return getByField(property, value, joins);
	}

	@Override
	public List<T> findByProperty(String property, Object value, Integer start, Integer limit, String... joins) {
		if (joins.length == 0 || limit == null || limit <= 0) {
			return findByCriteria(criteria(joins).add(Restrictions.eq(property, value)), start, limit);
		}
		// the page is bounded over the entities' ids, then their collections are fetched whole
		List<?> ids = findByCriteria(criteria().add(Restrictions.eq(property, value)).setProjection(Projections.id()), start, limit);
		if (ids.isEmpty()) {
			return new ArrayList<>();
		}
		String idName = getSessionFactory().getClassMetadata(entityClass).getIdentifierPropertyName();
		return findByCriteria(criteria(joins).add(Restrictions.in(idName, ids)));
	}

	@Override
	public List<T> findByCriteria(DetachedCriteria dc) {
		return findByCriteria(dc, null, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<T> findByCriteria(DetachedCriteria dc, Integer start, Integer limit) {
		Criteria criteria = dc.getExecutableCriteria(getSession());
		if (start != null) {
			criteria.setFirstResult(start);
		}
		// a limit of 0, as the controllers ask for the whole list, leaves the bound open
		if (limit != null && limit > 0) {
			criteria.setMaxResults(limit);
		}
		return criteria.list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public T findOne(DetachedCriteria dc) {
		return (T) dc.getExecutableCriteria(getSession()).setMaxResults(1).uniqueResult();
	}

	/**
	 * Leaves a row-count projection on the criteria.
	 */
	@Override
	public long countByCriteria(DetachedCriteria dc) {
		Number count = (Number) dc.setProjection(Projections.rowCount()).getExecutableCriteria(getSession()).uniqueResult();
		return count == null ? 0 : count.longValue();
	}
}
