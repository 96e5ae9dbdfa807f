/*
 * Evaluates a saved search view for the user bound to the current UserContext and returns one page
 * of rows together with its column definitions. Every evaluate overload ends in the six-argument
 * one. That method checks the context, loads the view and checks the user's access. It then
 * rebuilds the criteria from the ViewStaticForm elements and the view's stored variables, and lets
 * caller-supplied criteria replace stored ones of the same name. Next it derives columns from the
 * active criteria and runs the process search, mapping each result to a row. On request, a page
 * made only of activity rows is also stored in SequentialActivityCache under the HTTP session.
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
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialView;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.springframework.web.context.request.RequestContextHolder;

@Service("viewEvaluator")
@Provides(ViewEvaluator.class)
public class ViewEvaluatorImpl implements ViewEvaluator, ExtendedViewEvaluator {
	
	
	private static final Logger log = LoggerFactory.getLogger(ViewEvaluatorImpl.class);
	
	@Autowired
	private UserService userService;
	@Autowired
	private VariableTypeResolver variableTypeResolver;
	@Autowired
	private SequentialActivityCache sequentialActivityCache;
	
	
	
	/**
	 * Same as the five-argument overload, with sequential caching switched on.
	 */
	@Transactional
	public ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter) {
		return evaluate(viewId, start, limit, sorter, true);
	}
	
	/**
	 * Same as the six-argument overload, with an empty override list, so the view runs with its
	 * stored criteria only.
	 */
	@Transactional
	public ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, Boolean cacheSequential) {
		return evaluate(viewId, start, limit, sorter, new LinkedList<>(), cacheSequential);
	}
	
	/**
	 * Columns are built after the overrides are applied, so an override's active flag and position
	 * decide whether and where its column appears. cacheSequential is unboxed at the if, so it
	 * must not be null.
	 */
	@Transactional
	@Override
	public ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, 
					List<AdvanceVariableForm> overrideVariables, Boolean cacheSequential) {
		ensureUserContext();
		UserSearchViewTable view = ensureViewExists(viewId);
		String userName = UserContext.current().getUser().getUserName();
		ensureRights(view, userName);
		SearchContext searchContext = getSearchForm(viewId);
		overrideVariables(searchContext, overrideVariables);
		Map<String, ViewResultColumn> columnsDefinition = buildColumnsDefinition(searchContext);
		CountedResult<ViewResultRow> data = getData(view, searchContext.getCriteria().toArray(new AdvanceVariableForm[] {}), userName, start, limit, resolveOrderType(sorter), resolveSortProperty(sorter), columnsDefinition);
		if(cacheSequential) {
			cacheSequential(viewId, start, limit, sorter, data);
		}
		return ViewResult.builder()
				.columns(new ArrayList<>(columnsDefinition.values()))
				.rows(data)
				.build();
	}
	
	/**
	 * Each non-null override replaces, at the same index, the first criterion with an equal name;
	 * an override with no match is dropped. Example: criteria [procName, taskUser] and an override
	 * named taskUser gives [procName, override]. If two overrides share a name, the second finds
	 * the first one in place and replaces it, so the last one wins.
	 */
	private void overrideVariables(SearchContext searchContext, List<AdvanceVariableForm> variablesToOverride) {
		List<AdvanceVariableForm> criteria = searchContext.criteria;
		variablesToOverride.stream()
			.filter(Objects::nonNull)
			.forEach(
				variable ->
					criteria.stream()
					.filter(item -> StringUtils.equals(item.getName(), variable.getName()))
					.findFirst()
					.ifPresent(matchingVariable -> {
						int matchingIndex = criteria.indexOf(matchingVariable);
						criteria.set(matchingIndex, variable);
					})
			);
	}
	
	/**
	 * The page is cached only if every row carries a process id, an activity id and an activity
	 * definition id; one incomplete row skips the whole page. A row is marked accepted when none
	 * of its actions is OpenActivity.
	 */
	private void cacheSequential(Long viewId, int start, int limit, Sorter sorter, CountedResult<ViewResultRow> data) {
		try {
			List<ViewResultRow> results = data.getData();
			boolean notOnlyActivities = results.stream()
					.anyMatch(row -> StringUtils.isEmpty(row.getActivityDefId())
							|| StringUtils.isEmpty(row.getActivityId())
							|| StringUtils.isEmpty(row.getProcessId()));
			if(notOnlyActivities) {
				return;
			}
			// currentRequestAttributes throws IllegalStateException when no request is bound to
			// the thread, which the catch below turns into a debug message, leaving the page
			// uncached.
			String sessionId = RequestContextHolder.currentRequestAttributes().getSessionId();
			// The cache key holds the view id and sorter with an empty criteria array, so
			// overrides do not take part in it.
			SequentialView sequentialView = new SequentialView(viewId, sorter, new AdvanceVariableForm[] {});
			List<SequentialActivity> activities = results.stream()
					.map(
						item -> {
							boolean isOpen = item.getActions().stream()
							.anyMatch(viewResultAction -> viewResultAction.getType() == ViewResultAction.ViewResultActionType.OpenActivity);
							SequentialActivity activity = new SequentialActivity(item.getProcessId(), item.getActivityId());
							activity.setAccepted(!isOpen);
							return activity;
						})
					.collect(Collectors.toList());
			sequentialActivityCache.cache(sessionId, start, limit, sequentialView, activities);
		}
		catch(IllegalStateException ex) {
			log.debug("No session bound to this thread");
		}
	}
	
	private void ensureUserContext() {
		// The executing user is read from UserContext later in evaluate, so the check must come
		// first.
		if(!UserContext.isActive()) {
			throw new ViewEvaluatorException("Cannot evaluate view without active UserContext. " +
						"It must be specified which user executes view. " +
						"Use UserContext#activate to specify the user before evaluates view.");
		}
	}
	
	private UserSearchViewTable ensureViewExists(Long viewId) {
		if(viewId == null) {
			throw new ViewEvaluatorException("ViewId is null.");
		}
		// The view is looked up by the string form of its id.
		UserSearchViewTable userSearchViewTable = CoreTools.getUserSearchView(String.valueOf(viewId));
		if(userSearchViewTable == null) {
			throw new ViewEvaluatorException("View with id [" + viewId + "] does not exist.");
		}
		return userSearchViewTable;
	}
	
	private void ensureRights(UserSearchViewTable view, String userName) {
		if(!hasRights(view, userName)) {
			throw new ViewEvaluatorException(
				"User [" + userName + "] does not have rights to view with id [" + view.getId() + "]");
		}
	}

	/**
	 * Access is granted if the user owns the view, if the view is shared with the user's name
	 * (flag false), or if it is shared with any of the user's groups (flag true). Any exception in
	 * these checks is logged and denies access.
	 */
	private boolean hasRights(UserSearchViewTable view, String userName) {
		// The "groups" argument is passed so that getGroups can be iterated below.
		User user = userService.getUser(userName, "groups");
		try {
			if(user.getUserName().equals(view.getUserName())) {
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
		} catch (Exception e) {
			log.error("Could not check user [{}] rights to view [{}]", userName, view.getId(), e);
			return false;
		}
		return false;
	}
	
	/**
	 * Static elements come first, in ViewStaticForm order, each taking the stored settings with
	 * the same id. Those settings are removed from viewForm, so what remains are candidate process
	 * variables. They are added only when procDefId names a process whose package is found.
	 */
	private SearchContext getSearchForm(Long viewId) {
		SearchContext searchContext = new SearchContext();
		Map<String, AdvanceVariableForm> searchForm = new LinkedHashMap<>();
		Map<String, AdvanceSearchVariableTable> viewForm = getViewForm(viewId);
		ViewStaticForm.getElements().forEach((id, predefined) -> addFormElement(
				searchForm, id, predefined.getName().get(), viewForm.remove(id)));
		// procDefId is one of the static elements, so this lookup always finds a form; its value
		// comes from the view's stored setting of that id, if any.
		String processDefId = searchForm.get("procDefId").getValue();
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
					// Extra entries and names that are not data fields of the process are skipped.
					if (!variable.isExtra() && wp.getDataField(id) != null) {
						String variableName = translator.getString(variableNameKey(id, processDefId, pack.getId()));
						addFormElement(variablesForm, id, variableName, variable);
					}
				});
				// Process variables are ordered by their translated names using the shared
				// collator, and the LinkedHashMap keeps that order after the static elements.
				Map<String, AdvanceVariableForm> variables = 
						variablesForm.values().stream()
							.sorted(Comparator.comparing(AdvanceVariableForm::getViewname, CollatorInstance.get()))
							.collect(Collectors.toMap(
								AdvanceVariableForm::getName, Function.identity(), (oldValue, newValue) -> newValue,
								LinkedHashMap<String, AdvanceVariableForm>::new));
				searchForm.putAll(variables);
			}
		}
		searchContext.setCriteria(new ArrayList<>(searchForm.values()));
		return searchContext;
	}

	/**
	 * Stored variables keyed by name in stored order; if two share a name, the later one is kept.
	 */
	private Map<String, AdvanceSearchVariableTable> getViewForm(Long viewId) {
		return CoreTools.getAllAdvanceSearchVariableInView(String.valueOf(viewId)).stream()
			.collect(Collectors.toMap(
					AdvanceSearchVariableTable::getName, Function.identity(), (oldValue, newValue) -> newValue,
					LinkedHashMap<String, AdvanceSearchVariableTable>::new));
	}

	/**
	 * Without a stored element only name and display name are set, so the element's active flag is
	 * never set here and it does not become a column.
	 */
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
	
	/**
	 * Translation key for a data field's display name, built from package, process and field id.
	 */
	private String variableNameKey(String id, String processDefId, String packageId) {
		return XpdlKey.forPackage(packageId).forProcess(processDefId).forDataField(id).getKey();
	}
	
	
	/**
	 * Holds the rebuilt criteria and, only when the view's procDefId resolves to a package, the
	 * process definition id and that package.
	 */
	@Data
	class SearchContext {
		private String processDefId;
		private org.enhydra.shark.xpdl.elements.Package pack;
		private List<AdvanceVariableForm> criteria;
		
		private boolean isProcessSearch() {
			return StringUtils.isNotBlank(processDefId) && pack != null;
		}
		
		public WorkflowProcess getWorkflowProcess() {
			if(!isProcessSearch()) {
				return null;
			}
			return pack.getWorkflowProcess(processDefId);
		}
		
	}
	

	/**
	 * Order codes passed to the searcher: 0 when there is no sorter or property, 1 for DESC, and 2
	 * for any other or missing direction.
	 */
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

	private String resolveSortProperty(Sorter sorter) {
		if (sorter == null || StringUtils.isBlank(sorter.getProperty())) {
			return "";
		}
		return sorter.getProperty();
	}

	/**
	 * The searcher fills countQuery, and its first entry is then run to get the total. An empty
	 * result returns total 0 without running it. Process rights are checked only when the
	 * executing user owns the view, compared ignoring case.
	 */
	private CountedResult<ViewResultRow> getData(UserSearchViewTable view, AdvanceVariableForm[] searchCriteria, String userName, Integer start,
			Integer limit, int orderType, String orderProperty, Map<String, ViewResultColumn> columnsDefinition) {
		List<AdvanceSearchResult> result;
		long total = 0;
		Vector<String> countQuery = new Vector<>();
		
		Boolean activityContractorsInOneRow = SystemProperties
				.getBoolean(DefinedSystemParameter.ACTIVITY_CONTRACTORS_IN_ONE_ROW);
		boolean checkProcessesRight = view == null || userName.equalsIgnoreCase(view.getUserName());

		// The system parameter chooses which searcher runs; both receive the same arguments.
		if (!activityContractorsInOneRow) {
			result = AdvanceProcessSearcher.search(searchCriteria, userName, limit, start, orderType, orderProperty,
					countQuery, checkProcessesRight, false, false, false, true);
		} else {
			result = AdvanceProcessSearcherContractorsFeature.search(searchCriteria, userName, limit, start, orderType,
					orderProperty, countQuery, checkProcessesRight, false, false, false, true);
		}

		if (CollectionUtils.isEmpty(result)) {
			return new CountedResult<ViewResultRow>(total, new ArrayList<>());
		}

		// Distinction failures are logged inside distinguishResult and do not stop evaluation.
		distinguishResult(result, view.getId());

		total = CoreTools.getSizeAdavanceProcessSearch(countQuery.get(0));

		List<ViewResultRow> data = result.stream()
				.map(row -> row.toViewResultRow(columnsDefinition))
				.collect(Collectors.toList());

		return new CountedResult<ViewResultRow>(total, data);
	}

	private void distinguishResult(List<AdvanceSearchResult> results, Long viewId) {
		try {
			DistinctionUtil.distinguishValues(results, String.valueOf(viewId));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Only criteria whose active value is exactly "on" become columns. They are sorted by numeric
	 * position, with unparsable positions last: positions "2", "1", "x" give the order 1, 2, x. A
	 * duplicate name keeps the later definition at the earlier slot.
	 */
	private Map<String, ViewResultColumn> buildColumnsDefinition(SearchContext searchContext) {
		try {
		return searchContext.getCriteria().stream()
			.filter(criteria -> "on".equals(criteria.getActive()))
			.sorted(Comparator.comparing(criteria -> resolvePosition(criteria.getPosition())))
			.collect(Collectors.toMap(AdvanceVariableForm::getName, criteria -> 
					ViewResultColumn.builder()
						.id(criteria.getName())
						.name(criteria.getViewname())
						.type(resolveType(criteria.getName(), searchContext))
						.build(),
						(oldValue, newValue) -> newValue,
						LinkedHashMap<String, ViewResultColumn>::new));
		} catch (Throwable ex) {
			throw ex;
		}
	}
	
	/**
	 * A null or non-numeric position yields Integer.MAX_VALUE, which puts the column after all
	 * numbered ones.
	 */
	private Integer resolvePosition(String position) {
		try {
			return Integer.parseInt(position);
		}
		catch(Exception e) {
			return Integer.MAX_VALUE;
		}
	}
	
	/**
	 * A static element's own type comes first. Otherwise the process data field's guessed type is
	 * used, with an array reduced to its element type. Everything else is treated as a string.
	 */
	private Type<?> resolveType(String elementId, SearchContext searchContext) {
		ViewFormElement staticElement = ViewStaticForm.getElements().get(elementId);
		if(staticElement != null) {
			return staticElement.getType();
		}
		if (searchContext.isProcessSearch()) {
			WorkflowProcess wp = searchContext.getWorkflowProcess();
			if (wp != null) {
				DataField variable = wp.getDataField(elementId);
				if (variable != null) {
					Type<?> type = variableTypeResolver.guessType(variable);
					if(Types.isArray(type)) {
						type = ((ArrayType) type).getElementType();
					}
					return type;
				}
			}
		}
		return Types.STRING;
	}
}
