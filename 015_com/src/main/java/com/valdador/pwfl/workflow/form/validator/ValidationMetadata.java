/*
 * Holds the inputs for one validation call: the three ids are required, and any other field left
 * null is loaded or defaulted by the resolver, so callers set only what they already have.
 */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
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
