/*
 * Mutable bean for one table column: a varId string, readonly and hidden flags, and the paired
 * flags differentReadonly and differentHidden. It is filled either through setters after the
 * no-argument constructor or in one step through the annotated constructor.
 */
package com.valdador.pwfl.xpdl.table.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so extra fields in the
 * input do not break reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnInternal {

    private String varId;
    private boolean readonly;
    private boolean hidden;
    private boolean differentReadonly;
    private boolean differentHidden;

    public String getVarId() {
        return this.varId;
    }

    public boolean isReadonly() {
        return this.readonly;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isDifferentReadonly() {
        return this.differentReadonly;
    }

    public boolean isDifferentHidden() {
        return this.differentHidden;
    }

    public void setVarId(final String varId) {
        this.varId = varId;
    }

    public void setReadonly(final boolean readonly) {
        this.readonly = readonly;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public void setDifferentReadonly(final boolean differentReadonly) {
        this.differentReadonly = differentReadonly;
    }

    public void setDifferentHidden(final boolean differentHidden) {
        this.differentHidden = differentHidden;
    }

    /**
     * Leaves varId null and every flag false until setters run.
     */
    public ColumnInternal() {
    }

    /**
     * The listed names are matched to parameters by position, so reordering either the list or the
     * parameters silently swaps values; all four flags are booleans, so the compiler would not
     * catch it.
     */
    @ConstructorProperties({ "varId", "readonly", "hidden", "differentReadonly", "differentHidden" })
    public ColumnInternal(final String varId, final boolean readonly, final boolean hidden,
                          final boolean differentReadonly, final boolean differentHidden) {
        this.varId = varId;
        this.readonly = readonly;
        this.hidden = hidden;
        this.differentReadonly = differentReadonly;
        this.differentHidden = differentHidden;
    }
}
