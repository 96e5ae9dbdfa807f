package com.valdador.pwfl.support;

/**
 * Reads and writes entities of one class.
 */
public interface EditableDao<T, ID> extends BaseDao<T, ID> {

	ID save(T entity);

	void update(T entity);

	T merge(T entity);

	void delete(T entity);
}
