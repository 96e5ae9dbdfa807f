/*
 * Declares the database-side operations of advanced process search: a paged search that also
 * yields a count, a streaming variant taking the same arguments, and a lookup of the search
 * variables set up for a view.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;

import java.util.List;
import java.util.stream.Stream;

public interface AdvanceProcessSearchDBHelper {

    /**
     * The start and limit values page the results, while sortIndex or sortColumn together with
     * ascending choose the order, and the two boolean flags narrow the results to open or own
     * items.
     */
    CountedResult<AdvanceSearchResult> search(AdvanceVariableForm[] variables, String processDefinitionId, int start,
            int limit, int sortIndex, String sortColumn, boolean ascending, Long viewId, boolean onlyOpen,
            boolean onlyMine);

    Stream<AdvanceSearchResult> streamSearch(AdvanceVariableForm[] variables, String processDefinitionId, int start,
            int limit, int sortIndex, String sortColumn, boolean ascending, Long viewId, boolean onlyOpen,
            boolean onlyMine);

    /**
     * A missing view is reported through the checked ViewDoesNotExistException rather than a
     * return value.
     */
    List<AdvanceSearchVariableTable> getSearchVariablesForView(Long viewId) throws ViewDoesNotExistException;

}
