package com.valdador.pwfl.archive.search;

import java.util.Map;

/**
 * A condition on the index values of archived documents, rendered against the index table of a
 * document class (alias idx).
 */
public interface IndexFilter {

	/**
	 * The SQL condition; the values it takes are put into params under the names it uses.
	 */
	String toSql(Map<String, Object> params);
}
