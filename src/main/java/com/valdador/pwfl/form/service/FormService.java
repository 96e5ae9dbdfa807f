package com.valdador.pwfl.form.service;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.workflow.activity.ActivityAcceptor;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.form.validator.error.ValidationException;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The form of an activity as a client submits it: its values as texts by variable id, read as the
 * variables' types, saved to the activity or accepted with it.
 */
@Service
public class FormService {

	@Autowired
	private ActivityService activityService;
	@Autowired
	private ActivityAcceptor activityAcceptor;
	@Autowired
	private VariableFactory variableFactory;
	@Autowired
	private CommentService commentService;

	/**
	 * Opens the activity for the user (who must be assigned to it) and accepts it by the action with the
	 * form's values, through its validators when validate is set; the acceptance tells whether it was
	 * accepted, else what the validators found. An accepted activity keeps the comment, if one is given.
	 */
	public ActivityAcceptance accept(ActivityAcceptance acceptance, String processId, String activityId, String actionName,
			String userName, String password, Map<String, String[]> variables, boolean validate, Locale locale, String comment)
			throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException {
		activityService.openActivity(userName, password, processId, activityId);
		AcceptationDefinition definition = new AcceptationDefinition(processId, activityId, userName, actionName,
				readValues(processId, activityId, variables));
		definition.setIgnoreValidators(!validate);
		definition.setI18nXpdl(new I18Nxpdl(locale));
		try {
			activityAcceptor.acceptActivity(definition);
		} catch (ValidationException e) {
			e.getErrors().getErrorsByValidator().values().forEach(acceptance.getErrors()::addAll);
			acceptance.getConfirmations().addAll(e.getErrors().getConfirmations());
			acceptance.getInvokedCallbackValidators().addAll(e.getErrors().getInvokedCallbackValidators());
			return acceptance;
		}
		acceptance.setAccepted(true);
		if (comment != null && !comment.isEmpty()) {
			Comment activityComment = new Comment();
			activityComment.setProcessId(processId);
			activityComment.setActivityId(activityId);
			activityComment.setUserId(userName);
			activityComment.setComment(comment);
			activityComment.setTimestamp(System.currentTimeMillis());
			commentService.createComment(activityComment);
		}
		return acceptance;
	}

	/**
	 * Drops the callback validators from the acceptance: a client of the API runs no callbacks.
	 */
	public void skipValidatorCallbacks(ActivityAcceptance acceptance) {
		acceptance.getInvokedCallbackValidators().clear();
	}

	/**
	 * Stores the form's values in the activity without accepting it.
	 */
	public void save(String processId, String activityId, String userName, Map<String, String[]> variables, Locale locale) {
		activityService.setActivityContext(processId, activityId, readValues(processId, activityId, variables));
	}

	/**
	 * The form's values as the activity's variables hold them; a value of no variable stays as it is sent.
	 */
	private Map<String, Object> readValues(String processId, String activityId, Map<String, String[]> variables) {
		Map<String, Variable> declared = variableFactory.createVariables(processId, activityId,
				activityService.getActivityContext(processId, activityId), true);
		Map<String, Object> values = new HashMap<>();
		variables.forEach((id, texts) -> {
			Variable variable = declared.get(id);
			if (variable == null) {
				values.put(id, texts[0]);
			} else {
				variable.setValue(variable.getType().read(variable.isArray() ? texts : texts[0]));
				values.put(id, variable.getValueAsBasicType());
			}
		});
		return values;
	}
}
