/*
 * Mutable holder of paging input for the dashboard finder: a row offset, a page size, a sort
 * property and a direction.
 */
package com.valdador.pwfl.dashboard.persistence;

public class Pagination {

    /**
     * A null start or limit leaves that bound off the query.
     */
    private Integer start;
    private Integer limit;
    /**
     * Used as a property name as is; an empty value falls back to name.
     */
    private String sort;
    private String dir;

    public Integer getStart() {
        return start;
    }

    public Integer getLimit() {
        return limit;
    }

    public String getSort() {
        return sort;
    }

    public String getDir() {
        return dir;
    }

    public void setStart(final Integer start) {
        this.start = start;
    }

    public void setLimit(final Integer limit) {
        this.limit = limit;
    }

    public void setSort(final String sort) {
        this.sort = sort;
    }

    public void setDir(final String dir) {
        this.dir = dir;
    }
}
