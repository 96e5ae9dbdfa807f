/*
 * Describes a single search term: its match type and operator, the value, negation and
 * word-splitting flags and an ordinal number, with Lombok-generated accessors, constructors and
 * builder.
 */
package com.valdador.pwfl.elastic.search.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@lombok.Builder
public class ElasticSearchSingleTerm {
    private ElasticSearchType elasticSearchType;
    private ElasticSearchOperator elasticSearchOperator;
    private String value;
    private boolean isNegation;
    private boolean separateWords;
    private int termNumber;
}
