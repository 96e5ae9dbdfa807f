package com.valdador.pwfl.util;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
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

    public Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findByCriteria(DetachedCriteria dc) {
        return dc.getExecutableCriteria(getSession()).list();
    }

    /** The page of results from start (0 when null), at most limit of them (all when null). */
    @SuppressWarnings("unchecked")
    public <T> List<T> findByCriteria(DetachedCriteria dc, Integer start, Integer limit) {
        Criteria criteria = dc.getExecutableCriteria(getSession());
        if (start != null) {
            criteria.setFirstResult(start);
        }
        if (limit != null) {
            criteria.setMaxResults(limit);
        }
        return criteria.list();
    }

    /**
     * The single result of the criteria (an entity or a projected value), or null where none.
     */
    public Object findOne(DetachedCriteria dc) {
        return dc.getExecutableCriteria(getSession()).uniqueResult();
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
