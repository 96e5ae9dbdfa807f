/*
 * Mutable Lombok bean holding a form template's rows, which the PDF service walks in list order
 * from top to bottom.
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
public class ProcessSummaryFormTemplate {

    private List<ProcessSummaryFormRow> rows;

}
