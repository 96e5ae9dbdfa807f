package com.valdador.pwfl.datasource;

import com.valdador.pwfl.search.Pagination;

import java.util.List;

/**
 * Pages the rows of a data source that does not page them itself.
 */
public final class DataSourcePaginationUtils {

	private DataSourcePaginationUtils() {
	}

	/**
	 * The rows from the pagination's start, at most its limit of them (all when it has none).
	 */
	public static <T> List<T> applyPagination(List<T> rows, Pagination pagination) {
		int start = pagination.getStart() == null ? 0 : Math.min(pagination.getStart(), rows.size());
		Integer limit = pagination.getLimit();
		int end = limit == null || limit <= 0 ? rows.size() : Math.min(rows.size(), start + limit);
		return rows.subList(start, end);
	}
}
