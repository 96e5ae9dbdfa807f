package com.valdador.pwfl.support;

import org.hibernate.SessionFactory;

/**
 * Reads and writes the entities of the class that the subclass names as its first type argument.
 */
public class HibernateEditableDao<T, ID> extends HibernateBaseDao<T, ID> implements EditableDao<T, ID> {

	protected HibernateEditableDao() {
		super();
	}

	protected HibernateEditableDao(Class<T> entityClass, SessionFactory sessionFactory) {
		super(entityClass, sessionFactory);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ID save(T entity) {
		return (ID) getSession().save(entity);
	}

	@Override
	public void update(T entity) {
		getSession().update(entity);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T merge(T entity) {
		return (T) getSession().merge(entity);
	}

	@Override
	public void delete(T entity) {
		getSession().delete(entity);
	}
}
