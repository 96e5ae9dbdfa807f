package com.valdador.pwfl.support;

import com.valdador.pwfl.util.EditableServiceImpl;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * The service that ServiceFactory.getCustomService makes for an entity class with no service of
 * its own.
 */
public class CustomServiceImpl<T, ID> extends EditableServiceImpl<T, ID, HibernateEditableDao<T, ID>>
		implements CustomService<T, ID> {

	public CustomServiceImpl(Class<T> entityClass, SessionFactory sessionFactory) {
		this.dao = new HibernateEditableDao<>(entityClass, sessionFactory);
	}

	@Override
	public T getByField(String field, Object value, String... joins) {
		return dao.getByField(field, value, joins);
	}

	@Override
	public Session getSession() {
		return dao.getSession();
	}
}
