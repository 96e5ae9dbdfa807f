/*
 * Runs native SQL strings through Hibernate, each call in its own session that the finally block
 * closes whether or not the call fails. updateQuery wraps the statement in a transaction and
 * reports success as a boolean. The two select methods turn each row into a map from column alias
 * to value and return null on any failure. Errors are logged rather than thrown, so callers must
 * check the return value.
 */
package com.talrarex.util.extension.P0050;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class SQLTools {

    public static Logger log = Logger.getLogger(SQLTools.class);

    /**
     * Returns true only after the commit succeeds; any exception, including one thrown by commit,
     * triggers a rollback and yields false.
     */
    public boolean updateQuery(String sQuery) {
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSessionFactory().openSession();
            transaction = session.beginTransaction();
            log.debug("WykonujÄ™ nastÄ™pujÄ…ce zapytanie: " + sQuery);
            session.createSQLQuery(sQuery).executeUpdate();
            transaction.commit();
        } catch (Exception ex) {
            if (transaction != null) {
                transaction.rollback();
            }
            log.error("Wykonanie zapytania nie powiodÅ‚o siÄ™");
            log.error(ex.getMessage());
            return false;
        } finally {
            if (session != null && session.isOpen()) {
                session.close();
            }
        }
        return true;
    }

    public Map<String, Object> selectQueryUnique(String sQuery) {
        Session session = null;
        Map<String, Object> result = null;
        try {
            session = HibernateUtil.getSessionFactory().openSession();
            Query query = session.createSQLQuery(sQuery);
            // ALIAS_TO_ENTITY_MAP makes each row a map keyed by column alias, so a query such as
            // select a as x gives a map holding key x.
            query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
            // uniqueResult gives null when no row matches and throws when more than one does; that
            // exception is caught below, so both cases return null.
            result = (Map<String, Object>) query.uniqueResult();
        } catch (Exception ex) {
            log.error("Wykonanie zapytania nie powiodÅ‚o siÄ™");
            log.error(ex.getMessage());
            return result;
        } finally {
            if (session != null && session.isOpen()) {
                session.close();
            }
        }
        return result;
    }
    public List<Map<String, Object>> selectQuery(String sQuery) {
        Session session = null;
        List<Map<String, Object>> result = null;
        try {
            session = HibernateUtil.getSessionFactory().openSession();
            Query query = session.createSQLQuery(sQuery);
            query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
            // An empty result set gives an empty list, while a failure returns null.
            result = query.list();
        } catch (Exception ex) {
            log.error("Wykonanie zapytania nie powiodÅ‚o siÄ™");
            log.error(ex.getMessage());
            return result;
        } finally {
            if (session != null && session.isOpen()) {
                session.close();
            }
        }
        return result;
    }

}
