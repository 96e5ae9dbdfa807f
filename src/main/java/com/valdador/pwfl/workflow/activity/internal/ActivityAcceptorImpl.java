/*
 * Accepts a workflow activity on behalf of an executor inside a Shark transaction. It loads the
 * activity context, overlays caller values on it and validates it unless told to skip validation.
 * With ownership ignored, it first resets the activity and reassigns it to the executor. It then
 * hands everything to a WfActivityManager that performs the acceptance.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.i18n.I18Nxpdl;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityAcceptor;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.form.validator.ValidationErrorsResolver;
import com.valdador.pwfl.workflow.form.validator.ValidationMetadata;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.form.validator.error.ValidationException;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service("activityAcceptor")
@Provides(ActivityAcceptor.class)
public class ActivityAcceptorImpl implements ActivityAcceptor {

	private static final Logger log = LoggerFactory.getLogger(ActivityAcceptorImpl.class);

	@Autowired
	private ValidationErrorsResolver validationErrorsResolver;

	@Autowired
	private SharkTransactionManager sharkTransactionManager;

	@Autowired
	private AssignmentService assignmentService;

	/**
	 * Reads every option from the definition up front. Validation failures surface as
	 * ValidationException; any failure after validation surfaces as ServiceException.
	 */
	@Override
	@SharkTransactional
	public void acceptActivity(AcceptationDefinition definition) {
		String activityId = definition.getActivityId();
		String processId = definition.getProcessId();
		String userName = definition.getExecutor();
		String actionName = definition.getActionName();
		Map<String, Object> contextMap = definition.getContextMap();
		boolean ignoreOwnerShip = definition.getIgnoreOwnerShip();
		boolean ignoreValidators = definition.getIgnoreValidators();
		I18Nxpdl i18nXpdl = definition.getI18nXpdl();
		// With no XPDL translator supplied, one is built for the locale of the current request
		// thread.
		if (i18nXpdl == null) {
			i18nXpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		}

		log.info("Próba akceptacji zadania o parametrach:");
		log.info("activityId: {}", activityId);
		log.info("processId: {}", processId);
		log.info("acceptingUserId: {}", userName);
		log.info("actionName: " + actionName);

		ActivityService activityService = ServiceFactory.getActivityService();
		Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
		// Caller-supplied values override context entries with the same key, so validators and the
		// acceptance both see the merged map.
		if (contextMap != null) {
			activityContext.putAll(contextMap);
		}

		if (!ignoreValidators) {
			// Validators run against the same Shark transaction the @SharkTransactional method is
			// running in.
			SharkTransaction sharkTransaction = sharkTransactionManager.getSharkTransaction();
			ValidationMetadata validationMeta = ValidationMetadata.builder()
					.processId(processId)
					.activityId(activityId)
					.actionName(actionName)
					.activityContext(activityContext)
					.build();

			ValidationErrors errors = validationErrorsResolver.validate(sharkTransaction, validationMeta);
			// Acceptance is blocked not only by errors but also by pending confirmations or by any
			// callback validator having been invoked. The caller must resolve those and call
			// again, possibly with ignoreValidators set.
			if (!errors.areEmpty() || errors.hasConfirmations() || !errors.getInvokedCallbackValidators().isEmpty()) {
				throw new ValidationException(errors);
			}
		}

		// ValidationException is thrown before this try block, so it reaches the caller unwrapped
		// rather than as a ServiceException.
		try {
			// Ownership is taken over in two steps: the state is moved back to NOT_STARTED where
			// the service allows it, then the activity is assigned to the executor so the
			// acceptance below runs as that user.
			if (ignoreOwnerShip) {
				activityService.changeStateIfPossible(processId, activityId, ActivityState.NOT_STARTED);
				assignmentService.assignActivityToUser(processId, activityId, userName);
			}

			WfActivityManager wfActivityManager = new WfActivityManager(activityId, processId, userName, actionName,
					false, activityContext);
			wfActivityManager.setIgnoreOwnership(ignoreOwnerShip);
			wfActivityManager.setXpdl(i18nXpdl);
			wfActivityManager.acceptActivitySequentially();

			log.info("Zakończono akceptację zadania");
		} catch (Throwable e) {
			// Catches Throwable, so errors as well as exceptions from assignment or acceptance are
			// rethrown as ServiceException.
			throw new ServiceException(e);
		}
	}
}
