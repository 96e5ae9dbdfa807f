package com.valdador.pwfl.util;

/**
 * The program's components for code that Spring does not create: each one is the root context's
 * bean of its type.
 */
public class ComponentFactory {

	public static QueryExecutor getQueryExecutor() {
		return SpringContext.getBean(QueryExecutor.class);
	}
}
