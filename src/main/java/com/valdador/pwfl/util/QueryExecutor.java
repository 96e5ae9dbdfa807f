package com.valdador.pwfl.util;

import java.io.Serializable;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

/**
 * Runs HQL and SQL queries and saves entities in the session of the thread's transaction.
 */
@Component
public class QueryExecutor {

    private final SessionFactory sessionFactory;

    public QueryExecutor(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public Query createQuery(String hql) {
        return sessionFactory.getCurrentSession().createQuery(hql);
    }

    public SQLQuery createSQLQuery(String sql) {
        return sessionFactory.getCurrentSession().createSQLQuery(sql);
    }

    public Serializable save(Object entity) {
        return sessionFactory.getCurrentSession().save(entity);
    }
}
