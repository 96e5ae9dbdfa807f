package com.valdador.pwfl.search.elastic;

/**
 * The results of an advanced process search run on the search server, handed to the result
 * converter with its parameters. The first commit reads none of its members, so it carries none.
 */
public class ElasticAdvanceProcessSearchResults {
}
