package com.valdador.pwfl.workflow.process.search;

import java.util.Map;

/**
 * A condition on the index values of a process definition's processes, rendered against its index
 * table.
 */
public interface IndexFilter {

	/**
	 * The SQL condition; the values it takes are put into params under the names it uses.
	 */
	String toSql(Map<String, Object> params);
}
