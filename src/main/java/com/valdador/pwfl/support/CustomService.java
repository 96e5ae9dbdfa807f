package com.valdador.pwfl.support;

import org.hibernate.Session;

/**
 * Finds, saves and deletes entities of a class that has no service of its own.
 */
public interface CustomService<T, ID> extends EditableService<T, ID> {

	T getByField(String field, Object value, String... joins);

	Session getSession();
}
