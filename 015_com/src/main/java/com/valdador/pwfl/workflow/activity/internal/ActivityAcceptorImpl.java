/*
 * Accepts a workflow activity for a user, using the parameters carried by an
 * AcceptationDefinition. It loads the activity's context from ActivityService and lays the
 * caller's values over it. Unless told to skip them, it runs the form validators against the
 * current Shark transaction and refuses to go on if they report anything. When ownership is
 * ignored, it first reassigns the activity to the executor. It then gives the merged context to
 * WfActivityManager for sequential acceptance.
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

@Service ("activityAcceptor")
@Provides(ActivityAcceptor.class)
public class ActivityAcceptorImpl implements ActivityAcceptor {
	private final static Logger log = LoggerFactory.getLogger(ActivityAcceptorImpl.class);

	@Autowired
	private ValidationErrorsResolver validationErrorsResolver;
	@Autowired
	private SharkTransactionManager sharkTransactionManager;
	@Autowired
	private AssignmentService assignmentService;
	
	// Validation reads the current Shark transaction from sharkTransactionManager, so this method
	// expects to run inside one.
	@SharkTransactional
	public void acceptActivity(AcceptationDefinition definition) {
		String activityId = definition.getActivityId();
		String processId = definition.getProcessId();
		String userName = definition.getExecutor();
		String actionName = definition.getActionName();
		Map<String, Object> contextMap = definition.getContextMap();
		boolean ignoreOwnerShip = definition.getIgnoreOwnerShip();
		boolean ignoreValidators = definition.getIgnoreValidators();
		
		// Without a translation helper in the definition, one is built for the locale bound to the
		// current thread by Spring's LocaleContextHolder.
		I18Nxpdl i18nXpdl = definition.getI18nXpdl();
		if (i18nXpdl == null) {
			i18nXpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		}

		log.debug("Próba akceptacji zadania o parametrach:");
		log.debug("activityId: {}", activityId);
		log.debug("processId: {}", processId);
		log.debug("acceptingUserId: {}", userName);
		log.debug("actionName: " + actionName);

		ActivityService activityService = ServiceFactory.getActivityService();
		Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
		// putAll lets caller entries overwrite engine values with the same key: engine {amount=10}
		// plus caller {amount=20} gives validators and acceptance amount=20.
		if (contextMap != null) {
			activityContext.putAll(contextMap);
		}
		
		// When ignoreValidators is true, this whole block is skipped and the merged context goes
		// to acceptance unchecked.
		if (!ignoreValidators) {
			SharkTransaction sharkTransaction = sharkTransactionManager.getSharkTransaction();
			
			ValidationMetadata validationMeta = ValidationMetadata.builder().processId(processId).activityId(activityId).actionName(actionName).activityContext(activityContext).build();
			ValidationErrors errors = validationErrorsResolver.validate(sharkTransaction, validationMeta);
			
			// Plain errors, pending confirmations and invoked callback validators all stop
			// acceptance, and each reaches the caller as the same ValidationException carrying the
			// errors object.
			if (!errors.areEmpty() || errors.hasConfirmations() || !errors.getInvokedCallbackValidators().isEmpty()) {
				throw new ValidationException(errors);				
			}
		}
		try {
			// The state reset and the reassignment run before the manager is built, so acceptance
			// sees the activity already assigned to userName.
			if (ignoreOwnerShip) {
				activityService.changeStateIfPossible(processId, activityId, ActivityState.NOT_STARTED);
				assignmentService.assignActivityToUser(processId, activityId, userName);
			}
			WfActivityManager wfActivityManager = new WfActivityManager(activityId, processId, userName, actionName, Boolean.FALSE, activityContext);
			wfActivityManager.setIgnoreOwnership(ignoreOwnerShip);
			wfActivityManager.setXpdl(i18nXpdl); 
			wfActivityManager.acceptActivitySequentially(); 
		} catch (Throwable e) {
			throw new ServiceException(e);
		}

		log.debug("Zakończono akceptację zadania");
	}
}
