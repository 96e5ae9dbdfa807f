/*
 * Native SQL query with no parameters: it holds only the SQL text and optional scalar definitions
 * passed to SqlNativeQuery. generateBaseQuery returns the text as a new SQLQuery.
 */
package com.talrarex.database.hibernate.query;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.Type;

@Slf4j
public class SimpleQuery extends SqlNativeQuery {

    private final String query;

    public SimpleQuery(final String query) {
        this.query = query;
    }

    public SimpleQuery(final String query,
            final Map<String, Type> scalars) {
        super(scalars);
        this.query = query;
    }

    public SimpleQuery(final String query, final Object[][] scalars) {
        super(scalars);
        this.query = query;
    }

    /**
     * Zwraca tresć zapytania.
     */
    public String getQuery() {
        return query;
    }

    /**
     * Binds nothing, so any placeholder in the text is left unbound.
     */
    @Override
    protected SQLQuery generateBaseQuery(final Session session)
            throws HibernateException {
    	
        return session.createSQLQuery(query);
    }

    /**
     * Logs the whole query text without the 3000-character cap used by the parameterized queries.
     */
    @Override
    public void logQuery() {
        log.info("SimpleQuery: " + query);
    }

}
