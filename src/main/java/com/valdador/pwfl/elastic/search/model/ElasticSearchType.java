/*
 * Match modes a term selects through its elasticSearchType field.
 */
package com.valdador.pwfl.elastic.search.model;

public enum ElasticSearchType {
    EXACT, WILDCARD, REGEXP, REGEXP_EXISTS
}
