package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.workflow.process.search.IndexFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.Type;

/**
 * A native SQL query with its named parameters and the columns to read, each with its type; an
 * optional count query counts what the query finds.
 */
public class SQLBuilder {

	private String query;
	private String countQuery;
	private final Map<String, Type> scalars = new LinkedHashMap<>();
	private final Map<String, Object> parameters = new LinkedHashMap<>();

	public SQLBuilder() {
	}

	public SQLBuilder(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getCountQuery() {
		return countQuery;
	}

	public void setCountQuery(String countQuery) {
		this.countQuery = countQuery;
	}

	/**
	 * Reads the column under its alias with the type; without scalars every column is read as
	 * the database gives it.
	 */
	public void addScalar(String alias, Type type) {
		scalars.put(alias, type);
	}

	public Map<String, Type> getScalars() {
		return scalars;
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters.putAll(parameters);
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	private final List<IndexFilter> filters = new ArrayList<>();

	public List<IndexFilter> getFilters() {
		return filters;
	}

	public void addFilter(IndexFilter filter) {
		filters.add(filter);
	}

	/**
	 * The query with the conditions of the filters; their values become the parameters, in place
	 * of those of an earlier build.
	 */
	public String buildQuery(String query) {
		Map<String, Object> values = new LinkedHashMap<>();
		StringBuilder sql = new StringBuilder(query);
		String glue = " where ";
		for (IndexFilter filter : filters) {
			sql.append(glue).append(filter.toSql(values));
			glue = " and ";
		}
		parameters.clear();
		parameters.putAll(values);
		return sql.toString();
	}
}
