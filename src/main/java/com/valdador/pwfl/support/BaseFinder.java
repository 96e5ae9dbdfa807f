package com.valdador.pwfl.support;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Finds entities of one class for the services.
 */
public interface BaseFinder<T, ID> {

	T get(ID id);

	T get(ID id, String... joins);

	List<T> getAll(String... joins);

	/** All entities, from start, at most limit of them (all where null). */
	List<T> getAll(Integer start, Integer limit, String... joins);

	long countAll();

	T findOneByProperty(String property, Object value, String... joins);

	List<T> findByCriteria(DetachedCriteria dc);

	/** The entities whose property has the value, from start, at most limit of them (all where null). */
	List<T> findByProperty(String property, Object value, Integer start, Integer limit, String... joins);

	List<T> findByCriteria(DetachedCriteria dc, Integer start, Integer limit);

	T findOne(DetachedCriteria dc);

	long count(DetachedCriteria dc);

	CountedResult<T> getCountedResult(DetachedCriteria dc, Pagination pagination);

	CountedResult<T> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit);
}
