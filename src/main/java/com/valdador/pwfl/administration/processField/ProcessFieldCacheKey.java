package com.valdador.pwfl.administration.processField;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Class represents key to save in cache for saved PlusWorkFlow process fields
 */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"processDefinitionId", "activityDefinitionId"})))
public class ProcessFieldCacheKey {

    // Equality and hash come from both ids, so a null activity id is a separate, process-level
    // key.
    private String processDefinitionId;
    private String activityDefinitionId;

}
