/*
 * Carries one search request as plain data: three lists of value criteria for variables, activity
 * and process fields, a list of sorts, an activity-search flag and the names of fields to return.
 * Instances come only through the package-private constructor, which code outside the package
 * reaches through the Lombok builder. After that, the setters replace whole lists. Every list is
 * stored as the same reference that was passed in.
 */
package com.valdador.pwfl.elastic.search.model;

import java.beans.ConstructorProperties;
import java.util.List;

public class ElasticSearchModel {
    @lombok.Builder
    @ConstructorProperties({"variables", "activity", "process", "sorters", "isActivitySearch", "responseFields"})
    ElasticSearchModel(List<ElasticValueSearchModel> variables, List<ElasticValueSearchModel> activity, List<ElasticValueSearchModel> process,
                               List<ElasticSearchSort> sorters, boolean isActivitySearch, List<String> responseFields) {
        this.variables = variables;
        this.activity = activity;
        this.process = process;
        this.sorters = sorters;
        this.isActivitySearch = isActivitySearch;
        this.responseFields = responseFields;
    }
    /**
     * Nothing gives these lists a default, so code that reads them must allow for null.
     */
    private List<ElasticValueSearchModel> variables;
    private List<ElasticValueSearchModel> activity;
    private List<ElasticValueSearchModel> process;
    private List<ElasticSearchSort> sorters;
    private boolean isActivitySearch;
    private List<String> responseFields;

    public List<ElasticValueSearchModel> getVariables() {
        return this.variables;
    }

    public List<ElasticValueSearchModel> getActivity() {
        return this.activity;
    }

    public List<ElasticValueSearchModel> getProcess() {
        return this.process;
    }

    public List<ElasticSearchSort> getSorters() {
        return this.sorters;
    }

    public boolean isActivitySearch() {
        return this.isActivitySearch;
    }

    public List<String> getResponseFields() {
        return this.responseFields;
    }

    public void setVariables(final List<ElasticValueSearchModel> variables) {
        this.variables = variables;
    }

    public void setActivity(final List<ElasticValueSearchModel> activity) {
        this.activity = activity;
    }

    public void setProcess(final List<ElasticValueSearchModel> process) {
        this.process = process;
    }

    public void setSorters(final List<ElasticSearchSort> sorters) {
        this.sorters = sorters;
    }

    public void setActivitySearch(final boolean isActivitySearch) {
        this.isActivitySearch = isActivitySearch;
    }

    public void setResponseFields(final List<String> responseFields) {
        this.responseFields = responseFields;
    }
}
