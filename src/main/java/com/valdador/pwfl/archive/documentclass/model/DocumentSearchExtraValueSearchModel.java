/*
 * Column display flags for a search value. Jackson serializes showColumn, but @JsonIgnore leaves
 * out shouldRenderColumn. Clone is a plain field copy, which is enough because both fields are
 * primitives.
 */
package com.valdador.pwfl.archive.documentclass.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentSearchExtraValueSearchModel implements Serializable, Cloneable {

    private boolean showColumn;
    @JsonIgnore
    private boolean shouldRenderColumn;

    @Override
    protected DocumentSearchExtraValueSearchModel clone() throws CloneNotSupportedException {
        return (DocumentSearchExtraValueSearchModel) super.clone();
    }
}
