package com.valdador.cuf.sql.query;

import java.util.List;
import java.util.Map;

/**
 * Runs the queries of the custom extensions on the program's database.
 */
public interface QueryExecutor {

	/**
	 * The rows of the query, each as a map of its column names to values.
	 */
	List<Map<String, Object>> list(SelectQuery query);
}
