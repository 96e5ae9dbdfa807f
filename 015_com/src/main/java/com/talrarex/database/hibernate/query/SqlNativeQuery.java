/*
 * Base for native SQL queries: a subclass builds the SQLQuery for a session, and this class adds
 * optional paging, an alias-to-bean or alias-to-map result transformer, and scalar column
 * declarations before running it. Each operation comes in two forms. One runs inside a Session the
 * caller supplies. The other gets a session from HibernateUtil, begins a transaction, calls the
 * session form, commits, and on any exception rolls back and rethrows. Scalars come from either a
 * map or a table; when the map is set, the table is ignored.
 */
package com.talrarex.database.hibernate.query;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.transform.Transformers;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SqlNativeQuery {

    private final static Logger log = LoggerFactory.getLogger(SqlNativeQuery.class);
    /**
     * Maps column alias to Hibernate type; a null type declares the alias without a type, and a
     * non-null map takes precedence over scalarsTable.
     */
    private Map<String, Type> scalarsMap;
    /**
     * Rows of alias and optional type: only element 0 as a String and element 1 as a Type are
     * read, and anything else is treated as absent.
     */
    private Object[][] scalarsTable;

    protected SqlNativeQuery() {
    }

    protected SqlNativeQuery(Map<String, Type> scalars) {
        this.scalarsMap = scalars;
    }

    protected SqlNativeQuery(Object[][] scalars) {
        this.scalarsTable = scalars;
    }

    /**
     * Called afresh by every execution method, so each run starts from a new SQLQuery to which
     * scalars, limits and transformers are then applied.
     */
    protected abstract SQLQuery generateBaseQuery(Session session) throws HibernateException;

    /**
     * Values of zero or below leave that bound unset; e.g. (0, 20) sets only a 20-row cap, while
     * (40, 0) skips 40 rows with no cap.
     */
    private static SQLQuery addLimits(SQLQuery sqlQuery, int firstResult, int maxResults) {
        if (firstResult > 0) {
            sqlQuery.setFirstResult(firstResult);
        }
        if (maxResults > 0) {
            sqlQuery.setMaxResults(maxResults);
        }
        return sqlQuery;
    }

    /**
     * Executes the query for some update or delete.
     *
     * @return the value returned by the update execution
     * @throws HibernateException
     */
    public final int executeUpdate() throws HibernateException {
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            // Delegates to the session form so the update runs inside the transaction begun above;
            // commit happens only after it returns.
            int result = this.executeUpdate(session);
            transaction.commit();
            return result;
        } catch (Exception ex) {
            // If the session or transaction could not be obtained, this rollback attempt fails as
            // well; any rollback failure is only logged, so the original exception is the one
            // rethrown.
            try {
                transaction.rollback();
            } catch (Exception rollEx) {
                log.error(rollEx.getMessage(), rollEx);
            }
            throw ex;
        } 
    }

    /**
     * Runs within whatever transaction the caller holds on the session; nothing is committed or
     * rolled back here.
     */
    public final int executeUpdate(Session session) throws HibernateException {
        SQLQuery sqlQuery = this.generateBaseQuery(session);
        return this.addScalars(sqlQuery).executeUpdate();
    }

    public final <T> List<T> list(Class<T> resultBean, int firstResult, int maxResults) throws HibernateException {
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            List<T> result = this.list(session, resultBean, firstResult, maxResults);
            transaction.commit();
            return result;
        } catch (Exception ex) {
            try {
                transaction.rollback();
            } catch (Exception rollEx) {
                log.error(rollEx.getMessage(), rollEx);
            }
            throw ex;
        } 
    }

    public final List<Map<String, Object>> list(int firstResult, int maxResults) throws HibernateException {
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            List<Map<String, Object>> result = this.list(session, firstResult, maxResults);
            transaction.commit();
            return result;
        } catch (Exception ex) {
            try {
                transaction.rollback();
            } catch (Exception rollEx) {
                log.error(rollEx.getMessage(), rollEx);
            }
            throw ex;
        } 
    }

    public final <T> List<T> list(Session session, Class<T> resultBean, int firstResult, int maxResults) throws HibernateException {
        SQLQuery sqlQuery = this.generateBaseQuery(session);
        // aliasToBean fills resultBean properties by column alias, so the aliases in the generated
        // SQL must match the bean's property names.
        sqlQuery.setResultTransformer(Transformers.aliasToBean(resultBean));
        // Limits are applied before scalars are declared; addScalars also logs the final SQL at
        // debug level.
        return this.addScalars(addLimits(sqlQuery, firstResult, maxResults)).list();
    }

    public final List<Map<String, Object>> list(Session session, int firstResult, int maxResults) throws HibernateException {
        SQLQuery sqlQuery = this.generateBaseQuery(session);
        // Each row becomes a Map keyed by column alias, so no bean class is needed.
        sqlQuery.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        return this.addScalars(addLimits(sqlQuery, firstResult, maxResults)).list();
    }

    /**
     * The new map applies to every later execution, and because the map is checked first it hides
     * any table that is already set.
     */
    public final void setScalars(Map<String, Type> scalars) {
        this.scalarsMap = scalars;
    }

    /**
     * Has no effect on execution while a non-null map is set, since addScalars consults the table
     * only when the map is null.
     */
    public final void setScalars(Object[][] scalars) {
        this.scalarsTable = scalars;
    }

    /**
     * A NonUniqueResultException from more than one row also takes the rollback path and is
     * rethrown to the caller.
     */
    public final Object uniqueResult() throws HibernateException, NonUniqueResultException {
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            Object result = this.uniqueResult(session);
            transaction.commit();
            return result;
        } catch (Exception ex) {
            try {
                transaction.rollback();
            } catch (Exception rollEx) {
                log.error(rollEx.getMessage(), rollEx);
            }
            throw ex;
        } 
    }
    
        public final <T> T uniqueResult(Class<T> resultBean) throws HibernateException, NonUniqueResultException {
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            T result = this.uniqueResult(session, resultBean);
            transaction.commit();
            return result;
        } catch (Exception ex) {
            try {
                transaction.rollback();
            } catch (Exception hibernateEx) {
                log.error(hibernateEx.getMessage(), hibernateEx);
            }
            throw ex;
        } 
    }

    /**
     * No transformer is set, so the raw result is returned: a single value for one column, or an
     * Object[] row for several.
     */
    public final Object uniqueResult(Session session) throws HibernateException, NonUniqueResultException {
        SQLQuery sqlQuery = this.generateBaseQuery(session);
        return this.addScalars(sqlQuery).uniqueResult();
    }

    public final <T> T uniqueResult(Session session, Class<T> resultBean) throws HibernateException, NonUniqueResultException {
        SQLQuery sqlQuery = this.generateBaseQuery(session);
        sqlQuery.setResultTransformer(Transformers.aliasToBean(resultBean));
        // Class.cast checks the transformed bean against resultBean; when no row matches, the null
        // result passes through as null.
        return resultBean.cast(this.addScalars(sqlQuery).uniqueResult());
    }

    /**
     * Declares the result columns on the query and returns that same query so calls can be
     * chained. For example, a table row {"total", StandardBasicTypes.LONG} declares total as a
     * long, and {"name"} declares name untyped.
     */
    private SQLQuery addScalars(SQLQuery sqlQuery) {
        if (this.scalarsMap != null) {
            for (String columnAlias : this.scalarsMap.keySet()) {
                // An alias mapped to null is declared without a type, and Hibernate then infers
                // the type from the result set.
                if (this.scalarsMap.get(columnAlias) != null) {
                    sqlQuery.addScalar(columnAlias, this.scalarsMap.get(columnAlias));
                } else {
                    sqlQuery.addScalar(columnAlias);
                }
            }
        } else if (this.scalarsTable != null) {
            for (Object[] scalar : this.scalarsTable) {
                String columnAlias = null;
                Type columnType = null;
                if (scalar[0] instanceof String) {
                    columnAlias = (String) scalar[0];
                }
                // The length check lets single-element rows through without an index error; those
                // rows get no type.
                if (scalar.length > 1 && (scalar[1] instanceof Type)) {
                    columnType = (Type) scalar[1];
                }

                if (columnType != null) {
                    sqlQuery.addScalar(columnAlias, columnType);
                } else {
                    sqlQuery.addScalar(columnAlias);
                }
            }
        }
        log.debug("sql native Query:"+sqlQuery.getQueryString());
        return sqlQuery;
    }

}
