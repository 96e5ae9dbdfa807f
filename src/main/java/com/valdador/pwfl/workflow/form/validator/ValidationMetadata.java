/*
 * Carries the inputs for one validation call through a Lombok builder; ids and action are
 * required, and the resolver looks up or defaults any other null field.
 */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ValidationMetadata {

    private String processId;
    private String activityId;
    private Map<String, Object> activityContext;
    private String actionName;
    private String[][] processExtAttrs;
    private String[][] activityExtAttrs;
    private Map<String, Variable> resolvedVariables;
    private Set<String> confirmedValidators;

}
