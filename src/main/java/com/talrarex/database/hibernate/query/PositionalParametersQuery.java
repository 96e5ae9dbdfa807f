/*
 * Native SQL query whose parameters are bound by position from a single array. Constructors store
 * the SQL text and optionally forward scalar definitions to SqlNativeQuery. generateBaseQuery
 * binds the array onto a new SQLQuery, and logQuery writes a size-capped line with the text and
 * values.
 */
package com.talrarex.database.hibernate.query;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.Type;

@Slf4j
public class PositionalParametersQuery extends SqlNativeQuery {

    /**
     * Element i is bound at position i + 1. A null array binds nothing.
     */
    private Object[] parameters;
    private final String query;

    public PositionalParametersQuery(final String query) {
        this.query = query;
    }

    public PositionalParametersQuery(final String query,
            final Map<String, Type> scalars) {
        super(scalars);
        this.query = query;
    }

    public PositionalParametersQuery(final String query,
            final Map<String, Type> scalars, final Object[] parameters) {
        this(query, scalars);
        this.parameters = parameters;
    }

    public PositionalParametersQuery(final String query,
            final Object[] parameters) {
        this(query);
        this.parameters = parameters;
    }

    public PositionalParametersQuery(final String query,
            final Object[][] scalars) {
        super(scalars);
        this.query = query;
    }

    public PositionalParametersQuery(final String query,
            final Object[][] scalars, final Object[] parameters) {
        this(query, scalars);
        this.parameters = parameters;
    }

    /**
     * Zwraca parametry zapytania
     *
     * @return Tablica parametrów zapytania
     */
    public Object[] getParameters() {
        return parameters;
    }

    /**
     * Ustawia parametry zapytania
     *
     * @param parameters Tablica parametrów zapytania
     */
    public void setParameters(final Object[] parameters) {
        this.parameters = parameters;
    }

    /**
     * Positions are counted from 1, so {"a", 5} binds "a" at position 1 and 5 at position 2. The
     * array length should match the number of placeholders in the SQL text.
     */
    @Override
    protected SQLQuery generateBaseQuery(final Session session)
            throws HibernateException {
        final SQLQuery sqlQuery = session.createSQLQuery(query);
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                sqlQuery.setParameter(i + 1, parameters[i]);
            }
        }
        return sqlQuery;
    }

    /**
     * Values are joined with ";", so {"a", 5} logs as "a;5". Both the query text and the parameter
     * text are capped at 3000 characters followed by "...".
     */
    @Override
    public void logQuery() {
        String queryString = query;
        String parametersString = "";
        if (queryString != null && queryString.length() > 3000) {
            queryString = StringUtils.substring(query, 0, 3000) + "...";
        }
        if (parameters != null) {
            parametersString = StringUtils.join(parameters, ";");
            if (parametersString.length() > 3000) {
                parametersString = StringUtils
                        .substring(parametersString, 0, 3000) + "...";
            }
        }
        log.info("PositionalParametersQuery: " + queryString + " . Parameters: "
                + parametersString);
    }

}
