/*
 * Serves workflow activities as JSON for the logged-in user: paged lists of assigned and executed
 * activities, one activity by id, the opened activities of a process, and reading, setting and
 * saving an activity's context variables. Accept and save go through the form service after the
 * context map is flattened into one-element string arrays. Reads go to the activity finder and
 * service. The extended context read runs inside a workflow-engine transaction and swaps each raw
 * value for a field object; user-name fields also carry the user's real name.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.web.dto.activity.AcceptActivityDto;
import com.valdador.pwfl.web.dto.activity.ActivityContextDto;
import com.valdador.pwfl.web.dto.activity.ActivityDto;
import com.valdador.pwfl.web.dto.activity.DisplayFieldDto;
import com.valdador.pwfl.web.dto.activity.FieldDto;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/activities")
public class ActivityController {

	@Autowired
	private ActivityService activityService;
	@Autowired
	private ActivityFinder af;
	@Autowired
	private FormService formService;
	@Autowired
	private SharkTransactionManager sharkTransactionManager;

	@RequestMapping("my")
	@ResponseBody
	public CountedResult<ActivityDto> getMyActivities(
			@RequestParam(required = false) Integer start,
			@RequestParam(required = false) Integer limit) throws Exception {

		// The user comes only from the session; start and limit may be absent and are passed on as
		// null. The path strings name associations loaded with each activity so the DTO can read
		// the process and its definition.
		String userId = SessionUtils.getLoggedUserName();
		CountedResult<Activity> activities = af.findActivitiesAssignedToUser(
				userId, start, limit, new String[] { "process",
						"process.processDefinition" });

		return ActivityDto.build(activities);
	}

	@RequestMapping("my/executed")
	@ResponseBody
	public CountedResult<ActivityDto> getMyExecutedActivities(
			@RequestParam(required = false) Integer start,
			@RequestParam(required = false) Integer limit) throws Exception {

		// Same as the assigned list, but for activities the session user has executed.
		String userId = SessionUtils.getLoggedUserName();
		CountedResult<Activity> activities = af.findActivitiesExecutedByUser(
				userId, start, limit, new String[] { "process",
						"process.processDefinition" });

		return ActivityDto.build(activities);
	}

	@RequestMapping("{processId}/{activityId}")
	@ResponseBody
	public ActivityDto getActivity(@PathVariable String processId,
			@PathVariable String activityId, HttpServletResponse response)
			throws IOException {

		Activity activity = activityService.getActivity(processId, activityId,
				new String[] { "process", "process.processDefinition" });

		// An unknown activity answers 404 with an empty body instead of throwing.
		if (activity == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return null;
		} else {
			return ActivityDto.build(activity);
		}
	}

	@RequestMapping(value = "accept", method = RequestMethod.POST)
	@ResponseBody
	public ActivityAcceptance acceptActivity(@RequestBody AcceptActivityDto accept)
		throws JsonParseException, JsonMappingException, IOException, TransactionException,
		UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException {

		// The session's user name and password are handed to the form service so the acceptance
		// runs as that user.
		String userName = SessionUtils.getLoggedUserName();
		String pass = SessionUtils.getLoggedUserPassword();
		ActivityAcceptance acceptance = new ActivityAcceptance();
		// The context map is flattened by buildVariables and the request locale is passed on; the
		// acceptance object the service returns is what is sent back.
		acceptance = formService.accept(acceptance, accept.getProcessId(), accept.getActivityId(), accept.getActionName(),
			userName, pass, buildVariables(accept.getContextMap()), true, LocaleContextHolder.getLocale(), "");
		formService.skipValidatorCallbacks(acceptance);
		return acceptance;
	}

	@RequestMapping(value = "context", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> getActivityContext(@RequestParam String activityId, @RequestParam String processId,
		@RequestParam(required = false) boolean extended) throws org.springframework.transaction.TransactionException, Exception {

		// This plain read happens outside the engine transaction below; with extended false the
		// raw map is returned unchanged.
		Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
		if (!extended) {
			return activityContext;
		}

		// The template runs the callback in a transaction from the Shark transaction manager,
		// which passes in the engine transaction and status; the user transaction is fetched from
		// the same manager inside the callback.
		TransactionTemplate tx = new TransactionTemplate(sharkTransactionManager);

		Map<String, Object> extendedActivityContext = tx.execute(new SharkTransactionCallback<Map<String, Object>>() {
			@Override
			public Map<String, Object> doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception {
				UserTransaction userTransaction = sharkTransactionManager.getUserTransaction();

				// activityContext is effectively final, which lets the anonymous class read it.
				return getExtendedActivityContext(activityContext, transaction, processId, userTransaction);
			}
		});
		return extendedActivityContext;
	}

	private Map<String, Object> getExtendedActivityContext(Map<String, Object> activityContext, SharkTransaction transaction,
			String processId, UserTransaction userTransaction) throws BaseException, ConnectFailed, NotConnected {
		// The package and the process definition id are looked up once per request and reused for
		// every key.
		org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance()
				.getPackageByProcessId(transaction, processId);
		String processDefId = SharkFunctions.getProcessDefId(transaction, processId);

		// Values are replaced under existing keys only, so no key is added or removed while
		// iterating; the same map is returned with its values changed.
		for (String key : activityContext.keySet()) {
			extendActivityContext(processPackage, processDefId, key, activityContext, userTransaction);
		}
		return activityContext;
	}

	private void extendActivityContext(org.enhydra.shark.xpdl.elements.Package processPackage, String processDefId, String key,
			Map<String, Object> activityContext, UserTransaction userTransaction) throws BaseException {
		// A key that matches a data field of the process definition gets a type-aware field; any
		// other key keeps its value wrapped in a plain FieldDto.
		DataField dataField = processPackage.getWorkflowProcess(processDefId).getDataField(key);
		Object contextValue = activityContext.get(key);

		if (dataField != null) {
			activityContext.put(key, buildField(dataField, contextValue, userTransaction));
		} else {
			activityContext.put(key, new FieldDto(contextValue));
		}
	}

	private FieldDto buildField(DataField dataField, Object contextValue, UserTransaction userTransaction) throws BaseException {
		ExtendedAttributes extendedAttributes = dataField.getExtendedAttributes();
		// Only data fields with extended attribute EXTYPE set to USERNAME are resolved. Their
		// value must be a String user name, and the reply holds both that name and the real name
		// from the engine's user administration.
		if (ExtAttrUtils.hasExtAttr(extendedAttributes, "EXTYPE", "USERNAME")) {
			String userName = (String) contextValue;
			String realName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(userTransaction,
				userName);
			return new DisplayFieldDto(userName, realName);
		}
		return new FieldDto(contextValue);
	}

	@RequestMapping(value = "context", method = RequestMethod.POST)
	@ResponseBody
	public void setActivityContext(@RequestBody ActivityContextDto ctx) {
		activityService.setActivityContext(ctx.getProcessId(), ctx.getActivityId(), ctx.getContextMap());
	}

	@RequestMapping(value = "save", method = RequestMethod.POST)
	@ResponseBody
	public void save(@RequestBody ActivityContextDto ctx) {
		String userName = SessionUtils.getLoggedUserName();
		formService.save(ctx.getProcessId(), ctx.getActivityId(), userName, buildVariables(ctx.getContextMap()),
			LocaleContextHolder.getLocale());
	}

	private Map<String, String[]> buildVariables(Map<String, Object> contextMap) {
		Map<String, String[]> vars = new HashMap<String, String[]>();

		for (String id : contextMap.keySet()) {
			Object value = contextMap.get(id);
			// Each value becomes a one-element array holding its toString, and null stays a null
			// element; e.g. {a=5, b=null} gives {a=["5"], b=[null]}.
			vars.put(id, new String[] { value == null ? null : value.toString() });
		}
		return vars;
	}

	@RequestMapping("open")
	@ResponseBody
	public void openActivity(@RequestParam String activityId, @RequestParam String processId)
			throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException {
		// The session's credentials open the activity; the declared exceptions cover a user not
		// assigned to it and an activity that is completed or suspended.
		String userName = SessionUtils.getLoggedUserName();
		String password = SessionUtils.getLoggedUserPassword();
		activityService.openActivity(userName, password, processId, activityId);
	}

	@RequestMapping(value = "opened", method = RequestMethod.GET)
	@ResponseBody
	public List<ActivityDto> getOpenedActivities(@RequestParam String processId) {

		List<ActivityDto> openedActivities = new LinkedList<>();
		DetachedCriteria criteria = DetachedCriteria.forClass(ActivityEntity.class);
		criteria.add(Restrictions.eq("processId", processId));
		// Join fetches load the process and its definition with each row, so building the DTO
		// needs no further loading.
		criteria.setFetchMode("process.processDefinition", FetchMode.JOIN);
		criteria.setFetchMode("process", FetchMode.JOIN);

		// From here on, criteria points at the activityState sub-criteria, so the name filter
		// applies to the state. A Hibernate sub-criteria shares the root query, so passing it to
		// the finder still selects ActivityEntity rows.
		criteria = criteria.createCriteria("activityState");
		// Matches every state whose name begins with open.
		criteria.add(Restrictions.like("name", "open%"));

		for (Activity activity : af.findByCriteria(criteria)) {
			openedActivities.add(ActivityDto.build(activity));
		}
		return openedActivities;
	}

	/**
	 * Does nothing; only answers with status 200.
	 */
	@RequestMapping("autocomplete")
	@ResponseStatus(value = HttpStatus.OK)
	public void doAutocomplete() {
	}
}
