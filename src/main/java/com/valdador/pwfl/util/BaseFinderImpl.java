package com.valdador.pwfl.util;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.support.BaseFinder;

import java.util.List;

import org.hibernate.FetchMode;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.core.GenericTypeResolver;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds entities through the dao that the subclass sets, in a read of its own where no transaction
 * is going on (the finders' beans call these inherited methods from controllers). The reads are
 * marked each on its own: at the class the mark would reach the subclasses' own methods, the
 * services' writes among them.
 */
public class BaseFinderImpl<T, ID, DAO extends BaseDao<T, ID>> implements BaseFinder<T, ID> {

	protected DAO dao;

	/** The entity class that a subclass's own queries name, where it sets one. */
	protected Class<?> type;

	/** The same as get(id) with no joins, through a subclass's own get where it has one. */
	@Override
	@Transactional(readOnly = true)
	public T get(ID id) {
		return get(id, new String[0]);
	}

	@Override
	@Transactional(readOnly = true)
	public T get(ID id, String... joins) {
		return dao.get(id, joins);
	}

	@Override
	@Transactional(readOnly = true)
	public List<T> getAll(String... joins) {
		return dao.getAll(joins);
	}

	@Override
	@Transactional(readOnly = true)
	public List<T> getAll(Integer start, Integer limit, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(entityClass());
		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		if (joins.length > 0) {
			dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		}
		return dao.findByCriteria(dc, start, limit);
	}

	@Override
	@Transactional(readOnly = true)
	public long countAll() {
		return dao.countByCriteria(DetachedCriteria.forClass(entityClass()));
	}

	/** The class that the subclass names, else the finder's entity type. */
	private Class<?> entityClass() {
		return type != null ? type : GenericTypeResolver.resolveTypeArguments(getClass(), BaseFinderImpl.class)[0];
	}

	@Override
	@Transactional(readOnly = true)
	public T findOneByProperty(String property, Object value, String... joins) {
		return dao.findOneByProperty(property, value, joins);
	}

	@Override
	@Transactional(readOnly = true)
	public List<T> findByProperty(String property, Object value, Integer start, Integer limit, String... joins) {
		return dao.findByProperty(property, value, start, limit, joins);
	}

	@Override
	@Transactional(readOnly = true)
	public List<T> findByCriteria(DetachedCriteria dc) {
		return dao.findByCriteria(dc);
	}

	@Override
	@Transactional(readOnly = true)
	public List<T> findByCriteria(DetachedCriteria dc, Integer start, Integer limit) {
		return dao.findByCriteria(dc, start, limit);
	}

	@Override
	@Transactional(readOnly = true)
	public T findOne(DetachedCriteria dc) {
		return dao.findOne(dc);
	}

	@Override
	@Transactional(readOnly = true)
	public long count(DetachedCriteria dc) {
		return dao.countByCriteria(dc);
	}

	@Override
	@Transactional(readOnly = true)
	public CountedResult<T> getCountedResult(DetachedCriteria dc, Pagination pagination) {
		return getCountedResult(dc, pagination.getSorter(), pagination.getStart(), pagination.getLimit());
	}

	/**
	 * Counts all that the criteria match, then reads the page in the sorter's order.
	 */
	@Override
	@Transactional(readOnly = true)
	public CountedResult<T> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit) {
		long total = count(dc);
		dc.setProjection(null);
		dc.setResultTransformer(CriteriaSpecification.ROOT_ENTITY);
		if (sorter != null && sorter.getProperty() != null) {
			dc.addOrder(sorter.getDirection() == SortDirection.DESC
					? Order.desc(sorter.getProperty()) : Order.asc(sorter.getProperty()));
		}
		return new CountedResult<>(total, findByCriteria(dc, start, limit));
	}
}
