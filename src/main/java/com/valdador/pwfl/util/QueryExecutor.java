package com.valdador.pwfl.util;

import com.valdador.pwfl.search.sql.SQLBuilder;

import java.io.Serializable;
import java.util.Collection;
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

    @SuppressWarnings("unchecked")
    public <T> List<T> list(SQLQuery sql) {
        return sql.list();
    }

    /** The builder's query with its filters, read by its scalars, with its parameters set. */
    public SQLQuery createSQLQuery(SQLBuilder builder) {
        SQLQuery sql = createSQLQuery(builder.buildQuery(builder.getQuery()));
        builder.getScalars().forEach(sql::addScalar);
        setParameters(sql, builder);
        return sql;
    }

    /** As {@link #createSQLQuery(SQLBuilder)}, the page from start, at most limit rows (all when null). */
    public SQLQuery createSQLQuery(SQLBuilder builder, Integer start, Integer limit) {
        SQLQuery sql = createSQLQuery(builder);
        if (start != null) {
            sql.setFirstResult(start);
        }
        if (limit != null) {
            sql.setMaxResults(limit);
        }
        return sql;
    }

    /** The number that the builder's count query gives, with the builder's parameters. */
    public Long count(SQLBuilder builder) {
        SQLQuery sql = createSQLQuery(builder.getCountQuery());
        setParameters(sql, builder);
        return ((Number) sql.uniqueResult()).longValue();
    }

    private static void setParameters(SQLQuery sql, SQLBuilder builder) {
        builder.getParameters().forEach((name, value) -> {
            if (value instanceof Collection) {
                sql.setParameterList(name, (Collection<?>) value);
            } else {
                sql.setParameter(name, value);
            }
        });
    }
}
