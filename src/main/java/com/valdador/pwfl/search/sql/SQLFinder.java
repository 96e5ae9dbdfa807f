package com.valdador.pwfl.search.sql;

import java.util.List;
import java.util.Map;

/**
 * Runs native SQL queries.
 */
public interface SQLFinder {

	/**
	 * The rows that the builder's query finds, each a map of column alias to value.
	 */
	List<Map<String, Object>> find(SQLBuilder builder);
}
