/*
 * Native SQL query that binds named parameters when Hibernate builds it. It holds the SQL text and
 * two optional maps: one of single values and one of arrays for list parameters. The
 * scalar-definition constructors pass those definitions to SqlNativeQuery. generateBaseQuery binds
 * both maps onto a new SQLQuery, and logQuery writes a size-capped summary of the text and values.
 */
package com.talrarex.database.hibernate.query;

import java.util.Arrays;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.Type;

/**
 * Reprezentuje zapytanie SQL do bazy danych.
 */
@Slf4j
public class NamedParametersQuery extends SqlNativeQuery {

    /**
     * Maps a parameter name to one value, bound with setParameter. May be null, in which case
     * nothing is bound from it.
     */
    private Map<String, Object> parameters;
    /**
     * Maps a parameter name to an array bound with setParameterList, which expands into a
     * comma-separated list, for example for an IN (:ids) clause.
     */
    private Map<String, Object[]> parametersLists;
    private final String query;

    public NamedParametersQuery(final String query) {
        this.query = query;
    }

    /**
     * The maps are kept by reference, so later changes to them are seen when the query is
     * generated.
     */
    public NamedParametersQuery(final String query,
            final Map<String, Object> parameters,
            final Map<String, Object[]> parametersLists) {
        this(query);
        this.parameters = parameters;
        this.parametersLists = parametersLists;
    }

    /**
     * Result-column types go to the superclass, and parameters can be supplied later through the
     * setters.
     */
    public NamedParametersQuery(final String query,
            final Map<String, Type> scalars) {
        super(scalars);
        this.query = query;
    }

    public NamedParametersQuery(final String query,
            final Map<String, Type> scalars,
            final Map<String, Object> parameters,
            final Map<String, Object[]> parametersLists) {
        this(query, scalars);
        this.parameters = parameters;
        this.parametersLists = parametersLists;
    }

    public NamedParametersQuery(final String query, final Object[][] scalars) {
        super(scalars);
        this.query = query;
    }

    public NamedParametersQuery(final String query, final Object[][] scalars,
            final Map<String, Object> parameters,
            final Map<String, Object[]> parametersLists) {
        this(query, scalars);
        this.parameters = parameters;
        this.parametersLists = parametersLists;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Map<String, Object[]> getParametersLists() {
        return parametersLists;
    }

    public void setParameters(final Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public void setParametersLists(final Map<String, Object[]> parametersLists) {
        this.parametersLists = parametersLists;
    }

    /**
     * Builds the query from the stored text, then binds single values before lists. Each key
     * should match a :name placeholder in the SQL text.
     */
    @Override
    protected SQLQuery generateBaseQuery(final Session session)
            throws HibernateException {
        final SQLQuery sqlQuery = session.createSQLQuery(query);
        if (parameters != null) {
            for (final String namedParameter : parameters.keySet()) {
                sqlQuery.setParameter(namedParameter,
                        parameters.get(namedParameter));
            }
        }
        if (parametersLists != null) {
            for (final String namedParameterList : parametersLists.keySet()) {
                sqlQuery.setParameterList(namedParameterList,
                        parametersLists.get(namedParameterList));
            }
        }
        return sqlQuery;
    }

    /**
     * Query text longer than 3000 characters is cut to 3000 and followed by "..." (a
     * 5000-character query logs 3003 characters). Each list is appended as " name=[a, b]" using
     * Arrays.toString. The combined parameter text is then capped at 3000 characters with no
     * ellipsis.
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
        }
        if (parametersLists != null) {
            for (final String namedParameterList : parametersLists.keySet()) {
                parametersString = parametersString + " " + namedParameterList
                        + "=" + Arrays.toString(parametersLists.get(namedParameterList));
            }
        }
        if (parametersString.length() > 3000) {
            parametersString = StringUtils.substring(parametersString, 0, 3000);
        }
        log.info("NamedParametersQuery: " + queryString + " . Parameters: "
                + parametersString + " ParametersLists: ");
    }

}
