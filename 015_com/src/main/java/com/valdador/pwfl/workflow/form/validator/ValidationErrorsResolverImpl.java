/*
 * Runs the form validators declared for one workflow activity and returns the errors they produce.
 * validate checks the three ids and fills in any input the caller left null: process and activity
 * extended attributes come from the Shark admin interface, variables are built from the activity
 * context, and the confirmed set defaults to empty. processCustomValidation activates a
 * ValidationContext holding a fresh ValidationErrors and reads the validator declarations from
 * both attribute sets. It evaluates each declaration not already confirmed, then returns the
 * context's errors. The context is deactivated in finally on every path, so it lasts only for one
 * call.
 */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorReader;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class ValidationErrorsResolverImpl implements ValidationErrorsResolver {

    private static final Logger log = LoggerFactory.getLogger(ValidationErrorsResolverImpl.class);

    @Autowired
    private ValidatorReader validatorReader;
    @Autowired
    private ValidatorEvaluator validatorEvaluator;

    @Autowired
    private VariableFactory variableFactory;

    @Override
    @SneakyThrows
    public ValidationErrors validate(SharkTransaction sharkTransaction, ValidationMetadata validationInfo) {
        String processId = validationInfo.getProcessId();
        String activityId = validationInfo.getActivityId();
        String actionName = validationInfo.getActionName();
        // Only null fails these checks; a blank action name passes and is turned into null later,
        // in processCustomValidation.
        Assert.notNull(processId, "Process id cannot be null");
        Assert.notNull(activityId, "Activity id cannot be null");
        Assert.notNull(actionName, "Action name cannot be null");

        String[][] processExtAttrs = validationInfo.getProcessExtAttrs();
        // Values supplied by the caller are used as given, and each null field is loaded on
        // demand, so callers that already hold the attributes avoid a second read from Shark.
        if (processExtAttrs == null) {
            processExtAttrs = buildProcessExtendedAttributes(sharkTransaction, processId);
        }
        String[][] activityExtAttrs = validationInfo.getActivityExtAttrs();
        if (activityExtAttrs == null) {
            activityExtAttrs = buildActivityExtendedAttributes(sharkTransaction, processId, activityId);
        }

        Map<String, Variable> resolvedVariables = validationInfo.getResolvedVariables();
        if (resolvedVariables == null) {
            resolvedVariables = getResolvedVariables(validationInfo, processId, activityId);
        }

        Set<String> confirmedValidators = validationInfo.getConfirmedValidators();
        // A null set means no validator is skipped.
        if (confirmedValidators == null) {
            confirmedValidators = new HashSet<>();
        }

        return processCustomValidation(sharkTransaction, processId, activityId, processExtAttrs,
                activityExtAttrs, resolvedVariables, actionName, confirmedValidators);
    }

    /**
     * Uses the caller's activity context when present, otherwise fetches it from the activity
     * service, then builds the variable map from it.
     */
    private Map<String, Variable> getResolvedVariables(ValidationMetadata validationInfo, String processId,
            String activityId) {
        Map<String, Object> context = validationInfo.getActivityContext();
        if (context == null) {
            context = ServiceFactory.getActivityService()
                    .getActivityContext(processId, activityId);
        }
        return resolveVariables(processId, activityId, context);
    }

    /**
     * A BaseException here is not logged; it reaches the caller through validate, which is
     * declared with SneakyThrows.
     */
    private String[][] buildActivityExtendedAttributes(SharkTransaction st, String processId, String activityId)
            throws BaseException {
        AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
        return adminMisc.getActivitiesExtendedAttributeNameValuePairs(st, processId, activityId);
    }

    @SneakyThrows
    private String[][] buildProcessExtendedAttributes(SharkTransaction st, String processId) {
        try {
            AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
            return adminMisc.getProcessExtendedAttributeNameValuePairs(st, processId);

        } catch (BaseException e) {
            // If process attributes cannot be read, the error is logged and propagates,
            // as activity attribute errors do.
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    private Map<String, Variable> resolveVariables(String processDefId, String activityDefId, Map<String, Object> context) {
        // The ids passed in are the process and activity ids from validate.
        return variableFactory.createImmutableVariables(processDefId, activityDefId, context, true);
    }

    private ValidationErrors processCustomValidation(SharkTransaction st, String processId, String activityId,
            String[][] processExtAttrs, String[][] activityExtAttrs, Map<String, Variable> resolvedVariables,
            String actionName, Set<String> confirmedValidators) {
        ValidationContext context;
        // A blank value such as "  " becomes null, so the context never holds an empty or
        // whitespace-only action name.
        actionName = StringUtils.isBlank(actionName) ? null : actionName;
        // The context is activated before any declaration is read or evaluated, and each call gets
        // its own new ValidationErrors to collect into.
        context = ValidationContext.activate(processId, activityId, actionName, new ValidationErrors());
        try {
            try {
                ActivityContextMap activityContextMap = new ActivityContextMap(processId, activityId, resolvedVariables);
                List<ValidatorDeclaration> validators =
                        validatorReader.readFromExtendedAttributes(activityExtAttrs, processExtAttrs);
                for (ValidatorDeclaration validator : validators) {
                    // Declarations whose id is in the confirmed set are skipped; with set {"v1"}
                    // and declarations v1 and v2, only v2 is evaluated.
                    if (!confirmedValidators.contains(validator.getId())) {
                        validatorEvaluator.call(validator, activityContextMap);
                    }
                }
            } catch (Exception exception) {
                // Any exception from reading or evaluating ends the loop, so later validators do
                // not run; the error is logged and one generic localized message is added to the
                // errors already collected, and the caller still gets a result instead of an
                // exception.
                log.error(exception.getMessage(), exception);
                context.getValidationErrors().add(MessageHelper.getMessage("Wystapil_blad_walidacji_formularza"));
            }
            // Read before the finally block deactivates the context.
            return context.getValidationErrors();
        } finally {
            // Runs on both the normal return and the exception path, so every activate above is
            // matched by a deactivate.
            ValidationContext.deactivate();
        }
    }
}
