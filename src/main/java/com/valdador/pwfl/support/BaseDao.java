package com.valdador.pwfl.support;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Reads entities of one class. The joins name associations that are fetched with the entity.
 */
public interface BaseDao<T, ID> {

	T get(ID id, String... joins);

	List<T> getAll(String... joins);

	T getByField(String field, Object value, String... joins);

	T findOneByProperty(String property, Object value, String... joins);

	List<T> findByProperty(String property, Object value, Integer start, Integer limit, String... joins);

	List<T> findByCriteria(DetachedCriteria dc);

	List<T> findByCriteria(DetachedCriteria dc, Integer start, Integer limit);

	T findOne(DetachedCriteria dc);

	long countByCriteria(DetachedCriteria dc);
}
