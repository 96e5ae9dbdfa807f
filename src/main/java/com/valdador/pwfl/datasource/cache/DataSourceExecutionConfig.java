/*
 * A cache key for one read of a data source instance. Two keys are equal when their method,
 * parameters and filters are equal and their paginations have the same start, limit, sort property
 * and direction, so Pagination's own equals plays no part.
 */
package com.valdador.pwfl.datasource.cache;

import com.valdador.pwfl.search.Pagination;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

/**
 * One read of a data source instance, as the key of its cached result: the method, parameters,
 * filters and pagination (its sorter, start and limit).
 */
@Getter
public class DataSourceExecutionConfig {

	private final DataSourceExecutionMethod method;
	private final Map<String, String> parameters;
	private final Map<String, String> filters;
	private final Pagination pagination;

	public DataSourceExecutionConfig(DataSourceExecutionMethod method, Map<String, String> parameters, Map<String, String> filters,
			Pagination pagination) {
		this.method = method;
		this.parameters = parameters;
		this.filters = filters;
		this.pagination = pagination;
	}

	/**
	 * A null pagination gives an empty array. That differs from any pagination, even one whose
	 * four values are all null.
	 */
	private Object[] paginationKey() {
		if (pagination == null) {
			return new Object[0];
		}
		return new Object[] { pagination.getStart(), pagination.getLimit(),
				pagination.getSorter() == null ? null : pagination.getSorter().getProperty(),
				pagination.getSorter() == null ? null : pagination.getSorter().getDirection() };
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DataSourceExecutionConfig)) {
			return false;
		}
		DataSourceExecutionConfig other = (DataSourceExecutionConfig) o;
		return method == other.method && Objects.equals(parameters, other.parameters) && Objects.equals(filters, other.filters)
				&& Arrays.equals(paginationKey(), other.paginationKey());
	}

	@Override
	public int hashCode() {
		// Hashes the same values that equals compares, so keys that are equal also hash alike.
		return Objects.hash(method, parameters, filters, Arrays.hashCode(paginationKey()));
	}
}
