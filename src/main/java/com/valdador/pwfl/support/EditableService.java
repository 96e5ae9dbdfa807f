package com.valdador.pwfl.support;

/**
 * Finds, saves and deletes entities of one class for the services.
 */
public interface EditableService<T, ID> extends BaseFinder<T, ID> {

	ID save(T entity);

	void update(T entity);

	void delete(T entity);
}
