/*
 * Criteria for one search variable: a single value, a value list, or a from/to range chosen by
 * isRangeActive, plus type, operator and column flags.
 */
package com.valdador.pwfl.archive.documentclass.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentSearchValueSearchModel implements Serializable, Cloneable {

    @Builder.Default
    private String[] values = new String[]{};
    private String value;
    private String from;
    private String to;
    @JsonIgnore
    @Builder.Default
    private String[] comboValues = new String[]{};
    private String type;
    private String operation;
    /**
     * Jackson reads and writes this flag under the JSON name isRangeActive.
     */
    @JsonProperty("isRangeActive")
    private boolean isRangeActive;

    @Builder.Default
    private DocumentSearchExtraValueSearchModel extraValueSearchModel = new DocumentSearchExtraValueSearchModel();

    @Override
    protected DocumentSearchValueSearchModel clone() throws CloneNotSupportedException {
        // super.clone shares the arrays with the original, and the extra model is cloned, so
        // changing the copy's column flags leaves the original unchanged.
        DocumentSearchValueSearchModel cloned = (DocumentSearchValueSearchModel) super.clone();
        cloned.setExtraValueSearchModel(extraValueSearchModel.clone());
        return cloned;
    }
}
