package com.valdador.pwfl.elastic.search.model;

/**
 * How a search value is compared with the indexed one.
 */
public enum ElasticSearchOperator {
	EQ, GT, LT
}
