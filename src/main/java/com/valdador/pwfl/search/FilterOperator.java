package com.valdador.pwfl.search;

/**
 * How a filter compares a property with its value.
 */
public enum FilterOperator {
	EQ, ILIKE, IN
}
