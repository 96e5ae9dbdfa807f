/*
 * Maps each workflow variable type to the WorkflowDataColumn that holds its value, and converts a
 * VariableType to the constant of the same name.
 */
package com.valdador.pwfl.indexer.workflow.variable.finder.model;

import com.valdador.pwfl.workflow.variable.type.VariableType;
import com.valdador.pwfl.workflow.variable.type.WorkflowDataColumn;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("workflowDataColumn")))
@Getter
public enum VariableTypeMeta {

    // Several types share one column: FLOAT and AMOUNT both use the double column, DATE goes to
    // the varchar column rather than variavlevaluedate, and every list, choice and text type uses
    // varchar.
    STRING(WorkflowDataColumn.variablevaluevchar),
    INTEGER(WorkflowDataColumn.variablevaluelong),
    FLOAT(WorkflowDataColumn.variablevaluedbl),
    AMOUNT(WorkflowDataColumn.variablevaluedbl),
    DATE(WorkflowDataColumn.variablevaluevchar),
    DATETIME(WorkflowDataColumn.variavlevaluedate),
    BOOLEAN(WorkflowDataColumn.variablevaluebool),
    TEXTAREA(WorkflowDataColumn.variablevaluevchar),
    CHECKBOX(WorkflowDataColumn.variablevaluevchar),
    RADIOBUTTON(WorkflowDataColumn.variablevaluevchar),
    LISTBOX(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_EDIT(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_FILTER_EDIT(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_EDIT_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_LAZY(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_FILTER_NO_LAZY(WorkflowDataColumn.variablevaluevchar),
    LISTBOX_NO_LAZY_NO_FILTER(WorkflowDataColumn.variablevaluevchar),
    USERLIST(WorkflowDataColumn.variablevaluevchar),
    DATA_CHOOSER(WorkflowDataColumn.variablevaluevchar),
    TEXTAREA_DATA_CHOOSER(WorkflowDataColumn.variablevaluevchar),
    UNKNOWN(null);

    // Null only for UNKNOWN, so callers reading the column must allow for a null result.
    private WorkflowDataColumn workflowDataColumn;

    // Matches purely by constant name, so a VariableType constant with no same-named entry here
    // makes valueOf throw IllegalArgumentException, and a null argument fails with
    // NullPointerException on name().
    public static VariableTypeMeta fromVariableType(VariableType variableType) {
        return VariableTypeMeta.valueOf(variableType.name());
    }

}
