/*
 * Runs a saved search view for the user bound to the active UserContext and returns one page of
 * rows with their column definitions. evaluate checks the context, loads the view and checks
 * ownership or sharing. It then rebuilds the search form: fixed static elements come first, then,
 * when the view's procDefId value names a known process, that process's data fields sorted by
 * translated name. Active form entries, ordered by position, become typed columns. The criteria go
 * to one of two searchers, picked by a system property, and the count query that searcher fills
 * gives the total.
 */
package com.valdador.pwfl.workflow.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.CoreTools;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.CollatorInstance;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("viewEvaluator")
@Provides({ViewEvaluator.class})
public class ViewEvaluatorImpl implements ViewEvaluator {
    private static final Logger log = LoggerFactory.getLogger(ViewEvaluatorImpl.class);

    @Autowired
    private UserService userService;
    @Autowired
    private VariableTypeResolver variableTypeResolver;

    // The order of steps matters: the context check must come before UserContext.current() is
    // read, and the column map is built before getData because each result row is turned into a
    // view row through that map.
    @Transactional
    public ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter) {
        ensureUserContext();
        UserSearchViewTable view = ensureViewExists(viewId);
        String userName = UserContext.current().getUser().getUserName();
        ensureRights(view, userName);
        SearchContext searchContext = getSearchForm(viewId);
        Map<String, ViewResultColumn> columnsDefinition = buildColumnsDefinition(searchContext);

        CountedResult data = getData(viewId, searchContext.getCriteria()
                .toArray(new AdvanceVariableForm[0]),
                userName, start, limit, resolveOrderType(sorter), resolveSortProperty(sorter), columnsDefinition);

        return ViewResult.builder()
                .columns(new ArrayList<>(columnsDefinition.values()))
                .rows(data)
                .build();
    }

    private void ensureUserContext() {
        if (!UserContext.isActive()) {
            throw new ViewEvaluatorException("Cannot evaluate view without active UserContext. " +
                    "It must be specified which user executes view. Use UserContext#activate to specify the user before evaluates view.");
        }
    }

    // Null is rejected here because String.valueOf(null) would give the text "null" and look up a
    // view with that id.
    private UserSearchViewTable ensureViewExists(Long viewId) {
        if (viewId == null) {
            throw new ViewEvaluatorException("ViewId is null.");
        }
        UserSearchViewTable userSearchViewTable = CoreTools.getUserSearchView(String.valueOf(viewId));
        if (userSearchViewTable == null) {
            throw new ViewEvaluatorException("View with id [" + viewId + "] does not exist.");
        }
        return userSearchViewTable;
    }

    private void ensureRights(UserSearchViewTable view, String userName) {
        if (!hasRights(view, userName)) {
            throw new ViewEvaluatorException("User [" + userName + "] does not have rights to view with id [" + view.getId() + "]");
        }
    }

    // Access is granted in three ways, checked in turn: the user owns the view, the view is shared
    // with the user by name (flag false), or it is shared with one of the user's groups (flag
    // true). Any exception, including a null user from getUser being dereferenced inside the try,
    // is logged and counts as no rights, so ensureRights then throws.
    private boolean hasRights(UserSearchViewTable view, String userName) {
        User user = userService.getUser(userName, new String[]{"groups"});
        try {
            if (user.getUserName().equals(view.getUserName())) {
                return true;
            }
            if (CoreTools.isSearchViewShareExists(String.valueOf(view.getId()), userName, false)) {
                return true;
            }
            for (UserGroup group : user.getGroups()) {
                if (CoreTools.isSearchViewShareExists(String.valueOf(view.getId()), group.getName(), true)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            log.error("Could not check user [{}] rights to view [{}]", userName, view.getId(), e);
            return false;
        }
    }

    // Static elements are added first and removed from viewForm as they are taken, so the entries
    // left in viewForm are only the candidates for process variables. Each static element gets the
    // stored values for its id, or none when the view stores no entry for it.
    private SearchContext getSearchForm(Long viewId) {
        SearchContext searchContext = new SearchContext();
        Map<String, AdvanceVariableForm> searchForm = new LinkedHashMap<>();
        Map<String, AdvanceSearchVariableTable> viewForm = getViewForm(viewId);
        ViewStaticForm.getElements()
                .forEach((id, predefined) -> addFormElement(searchForm, id, predefined.getName().get(), viewForm.remove(id)));
        // The stored value of the procDefId static element chooses the process; if it is blank or
        // no package defines it, the criteria hold only the static elements.
        String processDefId = searchForm.get("procDefId")
                .getValue();
        if (StringUtils.isNotBlank(processDefId)) {
            org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance()
                    .getPackageByProcessDefinitionId(processDefId);
            if (pack != null) {
                WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
                searchContext.setProcessDefId(processDefId);
                searchContext.setPack(pack);
                I18Nxpdl translator = new I18Nxpdl(LocaleContextHolder.getLocale());
                Map<String, AdvanceVariableForm> variablesForm = new LinkedHashMap<>();
                viewForm.forEach((id, variable) -> {
                    // Stored entries marked extra, and names that are not data fields of this
                    // process, are left out of the form.
                    if (!variable.isExtra() && wp.getDataField(id) != null) {
                        String variableName = translator.getString(variableNameKey(id, processDefId, pack.getId()));
                        addFormElement(variablesForm, id, variableName, variable);
                    }
                });

                // Variables are ordered by their translated display name using the shared
                // collator; collecting into a LinkedHashMap keeps that sorted order, which putAll
                // then adds after the static elements.
                Map<String, AdvanceVariableForm> variables = variablesForm.values()
                        .stream()
                        .sorted(Comparator.comparing(AdvanceVariableForm::getViewname, CollatorInstance.get()))
                        .collect(Collectors.toMap(AdvanceVariableForm::getName, Function.identity(), (oldValue, newValue) -> newValue, LinkedHashMap::new));

                searchForm.putAll(variables);
            }
        }

        searchContext.setCriteria(new ArrayList<>(searchForm.values()));

        return searchContext;
    }

    // Stored entries are keyed by variable name in their stored order; if a name repeats, the
    // later entry replaces the earlier one.
    private Map<String, AdvanceSearchVariableTable> getViewForm(Long viewId) {

        return CoreTools.getAllAdvanceSearchVariableInView(String.valueOf(viewId))
                .stream()
                .collect(Collectors.toMap(AdvanceSearchVariableTable::getName, Function.identity(), (oldValue, newValue) -> newValue, LinkedHashMap::new));
    }

    // When element is null only the id and display name are set, leaving the value, position,
    // active flag and sort fields as the form's defaults.
    private void addFormElement(Map<String, AdvanceVariableForm> searchForm, String id, String name,
                                AdvanceSearchVariableTable element) {
        AdvanceVariableForm searchElement = new AdvanceVariableForm();
        searchElement.setName(id);
        searchElement.setViewname(name);
        if (element != null) {
            searchElement.setValue(element.getValue());
            searchElement.setValue2(element.getValue2());
            searchElement.setPosition(element.getPosition());
            searchElement.setActive(element.getActive());
            searchElement.setSortType(element.getSortType());
            searchElement.setUpperCase(element.getUppercase());
        }
        searchForm.put(id, searchElement);
    }

    private String variableNameKey(String id, String processDefId, String packageId) {
        return XpdlKey.forPackage(packageId)
                .forProcess(processDefId)
                .forDataField(id)
                .getKey();
    }

    // Returns 0 when no sort property is given, 1 for DESC, and 2 for any other direction or a
    // missing direction; for example, property "name" with direction null gives 2.
    private int resolveOrderType(Sorter sorter) {
        if (sorter == null || StringUtils.isBlank(sorter.getProperty())) {
            return 0;
        }

        if (sorter.getDirection() == null) {
            return 2;
        }
        switch (sorter.getDirection()) {
            case DESC:
                return 1;
            default:
                return 2;
        }
    }

    // The empty string goes with order type 0, so a missing sorter means neither an order nor a
    // property is passed on.
    private String resolveSortProperty(Sorter sorter) {
        if (sorter == null || StringUtils.isBlank(sorter.getProperty())) {
            return "";
        }
        return sorter.getProperty();
    }

    // The searcher fills countQuery, and its first entry is later run to get the full match count,
    // while result holds only the requested page.
    private CountedResult getData(Long viewId, AdvanceVariableForm[] searchCriteria, String userName, Integer start,
                                  Integer limit, int orderType, String orderProperty, Map<String, ViewResultColumn> columnsDefinition) {
        long total = 0L;
        Vector<String> countQuery = new Vector();
        // The system property chooses the searcher; both calls pass the same arguments and flags.
        Boolean activityContractorsInOneRow = SystemProperties.getBoolean(DefinedSystemParameter.ACTIVITY_CONTRACTORS_IN_ONE_ROW);
        List<AdvanceSearchResult> result;
        if (!activityContractorsInOneRow) {
            result = AdvanceProcessSearcher.search(searchCriteria, userName, limit,
                    start, orderType, orderProperty, countQuery, false, false, false,
                    false, true);
        } else {
            result = AdvanceProcessSearcherContractorsFeature.search(searchCriteria, userName, limit,
                    start, orderType, orderProperty, countQuery, false, false, false,
                    false, true);
        }
        // An empty page returns total 0 without running the count query.
        if (CollectionUtils.isEmpty(result))
            return new CountedResult(total, new ArrayList());
        // Distinction is applied to the raw results before conversion; if it fails, the error is
        // logged and the rows are still returned unchanged.
        distinguishResult(result, viewId);
        total = CoreTools.getSizeAdavanceProcessSearch(countQuery.get(0));
        List data = result.stream()
                .map(row -> row.toViewResultRow(columnsDefinition))
                .collect(Collectors.toList());
        return new CountedResult(total, data);
    }

    private void distinguishResult(List<AdvanceSearchResult> results, Long viewId) {
        try {
            DistinctionUtil.distinguishValues(results, String.valueOf(viewId));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    // Only entries whose active value is "on" become columns. The stream sort is stable, so
    // entries with the same position keep their form order. For example, positions "2", "x" and
    // "1" come out as "1", "2", "x", because "x" cannot be parsed.
    private Map<String, ViewResultColumn> buildColumnsDefinition(SearchContext searchContext) {
        return searchContext.getCriteria()
                .stream()
                .filter(criteria -> "on".equals(criteria.getActive()))
                .sorted(Comparator.comparing(criteria -> resolvePosition(criteria.getPosition())))
                .collect(Collectors.toMap(AdvanceVariableForm::getName, criteria -> ViewResultColumn.builder()
                        .id(criteria.getName())
                        .name(criteria.getViewname())
                        .type(resolveType(criteria.getName(), searchContext)).build(), (oldValue, newValue) -> newValue, LinkedHashMap::new));
    }

    // Any parse failure, such as null, blank or "x", maps to Integer.MAX_VALUE, which puts that
    // column after all numbered ones.
    private Integer resolvePosition(String position) {
        try {
            return Integer.parseInt(position);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    // Static elements carry their own type. Process variables take the type guessed from their
    // data field, and for an array field the element type is used, so an array of strings becomes
    // a string column. Anything else falls back to STRING.
    private Type<?> resolveType(String elementId, SearchContext searchContext) {
        ViewFormElement staticElement = ViewStaticForm.getElements()
                .get(elementId);
        if (staticElement != null) {
            return staticElement.getType();
        } else if (searchContext.isProcessSearch()) {
            WorkflowProcess wp = searchContext.getWorkflowProcess();
            if (wp != null) {
                DataField variable = wp.getDataField(elementId);
                if (variable != null) {
                    Type<?> type = this.variableTypeResolver.guessType(variable);
                    if (Types.isArray(type)) {
                        type = ((ArrayType) type).getElementType();
                    }
                    return type;
                }
            }
        }
        return Types.STRING;
    }

    // Holds the criteria built by getSearchForm together with the process id and package found for
    // the view; Lombok's @Data supplies its accessors.
    @Data
    class SearchContext {
        private String processDefId;
        private org.enhydra.shark.xpdl.elements.Package pack;
        private List<AdvanceVariableForm> criteria;

        /**
         * A context counts as a process search only when both the id and the package were set,
         * which getSearchForm does only after the package lookup succeeds.
         */
        private boolean isProcessSearch() {
            return StringUtils.isNotBlank(processDefId) && pack != null;
        }

        public WorkflowProcess getWorkflowProcess() {
            if (!isProcessSearch()) {
                return null;
            }

            return pack.getWorkflowProcess(processDefId);
        }
    }
}
