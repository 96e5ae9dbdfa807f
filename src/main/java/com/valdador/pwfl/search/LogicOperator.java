package com.valdador.pwfl.search;

/**
 * How filters are joined.
 */
public enum LogicOperator {
	AND, OR
}
