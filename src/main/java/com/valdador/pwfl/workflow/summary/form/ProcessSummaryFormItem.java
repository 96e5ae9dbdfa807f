package com.valdador.pwfl.workflow.summary.form;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An item of a summary form's row: the id of a variable or variable set, and the kind of form
 * element it is (e.g. VARIABLE_SET, or a button type, which the summary leaves out).
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ProcessSummaryFormItem {
    private String id;
    private String type;
}
