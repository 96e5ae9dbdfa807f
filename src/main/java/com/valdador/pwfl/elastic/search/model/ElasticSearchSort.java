/*
 * Describes one sort key by field id and name, direction, position among keys and an optional
 * nested path. Lombok supplies a no-arg constructor, an all-fields constructor and a builder,
 * while the accessors are written out.
 */
package com.valdador.pwfl.elastic.search.model;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@lombok.Builder
public class ElasticSearchSort {
    private String fieldId;
    private String fieldName;
    /**
     * Kept as free text, so nothing here limits the direction to a fixed set of values.
     */
    private String sortDirection;
    /**
     * Boxed, so an unset position stays null rather than becoming 0.
     */
    private Integer position;
    private String nestedPath;

    public String getFieldId() {
        return this.fieldId;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public String getSortDirection() {
        return this.sortDirection;
    }

    public Integer getPosition() {
        return this.position;
    }

    public String getNestedPath() {
        return this.nestedPath;
    }

    public void setFieldId(final String fieldId) {
        this.fieldId = fieldId;
    }

    public void setFieldName(final String fieldName) {
        this.fieldName = fieldName;
    }

    public void setSortDirection(final String sortDirection) {
        this.sortDirection = sortDirection;
    }

    public void setPosition(final Integer position) {
        this.position = position;
    }

    public void setNestedPath(final String nestedPath) {
        this.nestedPath = nestedPath;
    }
}
