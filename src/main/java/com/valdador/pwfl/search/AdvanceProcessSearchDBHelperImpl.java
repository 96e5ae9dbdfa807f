/*
 * Runs the Struts-form search for callers. It writes the filter flags into the form array, calls
 * the contractors searcher, and pairs the returned page with a total taken from the count query
 * the searcher fills in. The streaming variant reuses the same search, and the view-variable
 * lookup first checks that the view exists.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dao.advanceSearchVariable.AdvanceSearchVariableDao;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.view.AdvanceProcessSearcherContractorsFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The advanced process search over the database, as the view evaluator runs it: the form's fixed
 * slots take the process definition (17), only open activities (15) and only the user's own (16);
 * the searcher checks the process rights unless a view of another user is searched.
 */
@Service
@Transactional
public class AdvanceProcessSearchDBHelperImpl implements AdvanceProcessSearchDBHelper {

    @Autowired
    private ViewService viewService;

    @Autowired
    private AdvanceSearchVariableDao advanceSearchVariableDao;

    @Override
    public CountedResult<AdvanceSearchResult> search(AdvanceVariableForm[] variables, String processDefinitionId, int start, int limit,
            int sortIndex, String sortColumn, boolean ascending, Long viewId, boolean onlyOpen, boolean onlyMine) {
        // The user from the current session is both the searching user and the one compared with
        // the view's owner.
        String userName = SessionUtils.getLoggedUserName();
        ViewDto view = viewService.getView(viewId);
        if (StringUtils.isNotBlank(processDefinitionId)) {
            // A blank definition id leaves whatever slot 17 already holds.
            variables[17].setValue(processDefinitionId);
        }
        // The caller's array is written in place, so slots 15 to 17 must exist and be non-null.
        variables[15].setValue(onlyOpen ? "on" : "");
        variables[16].setValue(onlyMine ? "on" : "");
        // Order codes of the searcher: 0 unsorted, 1 descending, 2 ascending.
        int orderType = StringUtils.isBlank(sortColumn) ? 0 : ascending ? 2 : 1;
        // The searcher adds its count query to this vector, and the first entry is then run for
        // the total.
        Vector<String> countQuery = new Vector<>();
        // The rights argument is true when no view is found, or when the logged user owns the
        // view, with names compared ignoring case.
        List<AdvanceSearchResult> found = AdvanceProcessSearcherContractorsFeature.search(variables, userName, limit, start, orderType,
                StringUtils.defaultString(sortColumn), countQuery, view == null || StringUtils.equalsIgnoreCase(userName, view.getOwnerUsername()),
                false, false, false, true);
        // Null or empty results give total 0 and skip the count query.
        if (found == null || found.isEmpty()) {
            return new CountedResult<>(0, new ArrayList<>());
        }
        // This needs the searcher to have added at least one count query whenever it returns
        // results.
        return new CountedResult<>(CoreTools.getSizeAdavanceProcessSearch(countQuery.get(0)), found);
    }

    @Override
    public Stream<AdvanceSearchResult> streamSearch(AdvanceVariableForm[] variables, String processDefinitionId, int start, int limit,
            int sortIndex, String sortColumn, boolean ascending, Long viewId, boolean onlyOpen, boolean onlyMine) {
        // The whole page is loaded before the stream is returned, and the total is dropped.
        return search(variables, processDefinitionId, start, limit, sortIndex, sortColumn, ascending, viewId, onlyOpen, onlyMine)
                .getData().stream();
    }

    @Override
    public List<AdvanceSearchVariableTable> getSearchVariablesForView(Long viewId) throws ViewDoesNotExistException {
        // Existence is checked first, so an unknown id raises ViewDoesNotExistException before the
        // DAO is asked.
        if (viewService.getView(viewId) == null) {
            throw new ViewDoesNotExistException(viewId);
        }
        return advanceSearchVariableDao.getAdvanceSearchVariablesForView(viewId);
    }
}
