package com.valdador.pwfl.workflow.activity.sequential.cache;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.Sorter;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Configuration of the search view.
 */
@Data
@AllArgsConstructor
public class SequentialView {
    /**
     * View ID.
     */
    private Long viewId;
    /**
     * Ordering config.
     */
    private Sorter sorter;
    /**
     * Variable forms of the view.
     */
    private AdvanceVariableForm[] variables;
}
