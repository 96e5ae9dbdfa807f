/*
 * Lists the known feature flags, each pairing the property key that Experimental looks up with the
 * value used when the file does not set that key.
 */
package com.valdador.pwfl.experimental;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum ExperimentalFeature {
    ELASTIC("elasticProcessSearch"),
    OFFICE_CONVERTER_FIX("officeConverterFix"),
    NEW_SEARCH_FORM("newSearchForm", TRUE),
    NEW_CALENDAR("newCalendar", TRUE),
    OPTIMIZED_XPDL_PACKAGE("optimizedXpdlPackage", TRUE),
    MAINTENANCE_MODE("maintenanceMode", TRUE),
    NEW_WORKFLOW_EDITOR("newWorkflowEditor"),
    SHARK_SIMULATION("sharkSimulation", FALSE),
    NEW_WORKFLOW_EDITOR_STAGE_2("newWorkflowEditorStage2");

    private final String key;
    private final Boolean defaultValue;

    ExperimentalFeature(String key) {
        this.key = key;
        this.defaultValue = FALSE;
    }

    public String getKey() {
        return key;
    }

    public Boolean getDefaultValue() {
        return defaultValue;
    }
}
