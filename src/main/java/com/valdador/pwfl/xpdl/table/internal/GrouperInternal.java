/*
 * Mutable bean pairing a column id with a direction string, filled through setters or the
 * two-argument constructor, with unknown JSON properties ignored.
 */
package com.valdador.pwfl.xpdl.table.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GrouperInternal {

    private String columnId;
    /**
     * Any string is accepted; nothing here limits it to particular values.
     */
    private String direction;

    public String getColumnId() {
        return this.columnId;
    }

    public String getDirection() {
        return this.direction;
    }

    public void setColumnId(final String columnId) {
        this.columnId = columnId;
    }

    public void setDirection(final String direction) {
        this.direction = direction;
    }

    public GrouperInternal() {
    }

    @ConstructorProperties({ "columnId", "direction" })
    public GrouperInternal(final String columnId, final String direction) {
        this.columnId = columnId;
        this.direction = direction;
    }
}
