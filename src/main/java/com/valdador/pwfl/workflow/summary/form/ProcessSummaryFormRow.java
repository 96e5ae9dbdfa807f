/*
 * Mutable Lombok bean for one form template row: a pack value plus the items the PDF service lays
 * out across one table row.
 */
package com.valdador.pwfl.workflow.summary.form;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ProcessSummaryFormRow {

    private String pack;
    private List<ProcessSummaryFormItem> items;

}
