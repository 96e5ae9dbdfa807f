/*
 * Groups the four search sub-models behind one form, plus a dynamic view flag; Lombok generates
 * accessors, equality, a builder and both constructors.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SearchFormModelDto implements Serializable, Cloneable {
    private ActivityDetailsSearchModelDto activityDetailsSearchModel;
    private ExtrasSearchModelDto extrasSearchModel;
    private ProcessDetailsSearchModelDto processDetailsSearchModel;
    private ProcessVariablesSearchModelDto processVariablesSearchModel;
    private boolean dynamicView;

    /**
     * Builds a new instance from each sub-model's own clone, so every sub-model must be non-null
     * or this throws NullPointerException; dynamicView is copied as is.
     */
    @Override
    public SearchFormModelDto clone() throws CloneNotSupportedException {
        // Deep copy
        return builder()
                .activityDetailsSearchModel(this.activityDetailsSearchModel.clone())
                .extrasSearchModel(this.extrasSearchModel.clone())
                .processDetailsSearchModel(this.processDetailsSearchModel.clone())
                .processVariablesSearchModel(this.processVariablesSearchModel.clone())
                .dynamicView(this.dynamicView)
                .build();
    }
}
