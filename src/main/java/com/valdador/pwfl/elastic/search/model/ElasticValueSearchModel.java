/*
 * Describes the criteria for one named field: positive and negated term lists plus flags for range
 * matching, case handling, nesting under a path and joining terms with OR. Instances come from the
 * no-arg constructor with setters, the all-fields constructor or Lombok's builder, and sit in the
 * lists of ElasticSearchModel.
 */
package com.valdador.pwfl.elastic.search.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@lombok.Builder
@NoArgsConstructor
public class ElasticValueSearchModel {
    /**
     * Unlike the other fields these two are package-private, so classes in this package can reach
     * them without the getters.
     */
    List<ElasticSearchSingleTerm> terms;
    List<ElasticSearchSingleTerm> negatedTerms;
    private boolean isRange;
    private String name;
    private boolean ignoreCase;
    private boolean nested;
    /**
     * Stored apart from the nested flag, so a path may be set while nested is false, and nothing
     * here keeps the two in step.
     */
    private String nestedPath;
    private boolean joinWithOr;

    public List<ElasticSearchSingleTerm> getTerms() {
        return this.terms;
    }

    public List<ElasticSearchSingleTerm> getNegatedTerms() {
        return this.negatedTerms;
    }

    public boolean isRange() {
        return this.isRange;
    }

    public String getName() {
        return this.name;
    }

    public boolean isIgnoreCase() {
        return this.ignoreCase;
    }

    public boolean isNested() {
        return this.nested;
    }

    public String getNestedPath() {
        return this.nestedPath;
    }

    public boolean isJoinWithOr() {
        return this.joinWithOr;
    }

    public void setTerms(final List<ElasticSearchSingleTerm> terms) {
        this.terms = terms;
    }

    public void setNegatedTerms(final List<ElasticSearchSingleTerm> negatedTerms) {
        this.negatedTerms = negatedTerms;
    }

    public void setRange(final boolean isRange) {
        this.isRange = isRange;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setIgnoreCase(final boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public void setNested(final boolean nested) {
        this.nested = nested;
    }

    public void setNestedPath(final String nestedPath) {
        this.nestedPath = nestedPath;
    }

    public void setJoinWithOr(final boolean joinWithOr) {
        this.joinWithOr = joinWithOr;
    }
}
