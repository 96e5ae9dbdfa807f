/*
 * Runs the custom validators declared in a workflow activity's and its process's extended
 * attributes, and returns the errors they produce. validate fills in anything the
 * ValidationMetadata leaves null: extended attributes come from the Shark admin interface,
 * variables from the activity context, and confirmed validators default to an empty set.
 * processCustomValidation then reads the validator declarations, numbers them per action and
 * evaluates each one whose id is not already confirmed. The error list that is returned belongs to
 * a ValidationContext, which is activated for the run and deactivated in a finally block.
 */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.IndexedValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorReader;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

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

        // Spring's Assert.notNull throws IllegalArgumentException with the given message; an empty
        // or blank action name passes here and is turned into null later.
        Assert.notNull(processId, "Process id cannot be null");
        Assert.notNull(activityId, "Activity id cannot be null");
        Assert.notNull(actionName, "Action name cannot be null");

        String[][] processExtAttrs = validationInfo.getProcessExtAttrs();
        // Only null triggers a Shark lookup; a caller-supplied array, even an empty one, is used
        // as is.
        if (processExtAttrs == null) {
            processExtAttrs = buildProcessExtendedAttributes(sharkTransaction, processId);
        }
        String[][] activityExtAttrs = validationInfo.getActivityExtAttrs();
        if (activityExtAttrs == null) {
            activityExtAttrs = buildActivityExtendedAttributes(sharkTransaction, processId, activityId);
        }
        Map<String, Variable> resolvedVariables = validationInfo.getResolvedVariables();
        // When the caller supplies variables, the activity context in the metadata is not
        // consulted at all.
        if (resolvedVariables == null) {
            resolvedVariables = getResolvedVariables(validationInfo, processId, activityId);
        }
        Set<String> confirmedValidators = validationInfo.getConfirmedValidators();
        // A null set means nothing is confirmed yet, so every validator will run.
        if (confirmedValidators == null) {
            confirmedValidators = new HashSet<>();
        }
        return processCustomValidation(processId, activityId, processExtAttrs, activityExtAttrs, resolvedVariables, actionName, confirmedValidators);
    }

    private Map<String, Variable> getResolvedVariables(ValidationMetadata validationInfo, String processId, String activityId) {
        // A context supplied by the caller avoids a lookup through the activity service.
        Map<String, Object> context = validationInfo.getActivityContext();
        if (context == null) {
            context = ServiceFactory.getActivityService().getActivityContext(processId, activityId);
        }
        return resolveVariables(processId, activityId, context);
    }

    /**
     * Unlike the process variant, this does not log; a BaseException goes straight to the caller.
     */
    private String[][] buildActivityExtendedAttributes(SharkTransaction sharkTransaction, String processId,
            String activityId) throws BaseException {
        AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
        return adminMisc.getActivitiesExtendedAttributeNameValuePairs(sharkTransaction, processId, activityId);
    }

    /**
     * On BaseException the error is logged and propagates, as activity attribute errors do.
     */
    @SneakyThrows
    private String[][] buildProcessExtendedAttributes(SharkTransaction sharkTransaction, String processId) {
        try {
            AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
            return adminMisc.getProcessExtendedAttributeNameValuePairs(sharkTransaction, processId);
        } catch (BaseException ex) {
            // Logs and then rethrows the same exception, so the caller still sees the failure.
            log.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Builds the immutable variable map through the factory from the ids and the context values.
     */
    private Map<String, Variable> resolveVariables(String processDefId, String activityDefId,
            Map<String, Object> context) {
        return variableFactory.createImmutableVariables(processDefId, activityDefId, context, true);
    }

    private ValidationErrors processCustomValidation(String processId, String activityId, String[][] processExtAttrs,
            String[][] activityExtAttrs, Map<String, Variable> resolvedVariables, String actionName,
            Set<String> alreadyConfirmedValidators) {
        // A blank name such as "  " becomes null before the context is activated.
        actionName = StringUtils.isBlank(actionName) ? null : actionName;
        // Activation happens before the outer try, so the finally block only deactivates a context
        // that was actually activated.
        ValidationContext context = ValidationContext.activate(processId, activityId, actionName, new ValidationErrors());
        try {
            // Any Exception from reading or evaluating is logged and reduced to one generic
            // message, added next to the errors already recorded, so the caller always gets a
            // result.
            try {
                ActivityContextMap activityContextMap = new ActivityContextMap(processId, activityId, resolvedVariables);
                List<ValidatorDeclaration> validators = validatorReader.readFromExtendedAttributes(activityExtAttrs, processExtAttrs);
                // Validators run in the order from indexValidators: by action, then by position
                // within that action.
                for (IndexedValidatorDeclaration indexedValidatorDeclaration : indexValidators(validators)) {
                    // A validator is skipped only when its declaration id is in the confirmed set.
                    if (!alreadyConfirmedValidators.contains(indexedValidatorDeclaration.validatorDeclaration().getId())) {
                        validatorEvaluator.call(indexedValidatorDeclaration, activityContextMap);
                    }
                }
            } catch (Exception exception) {
                log.error(exception.getMessage(), exception);
                context.getValidationErrors().add(MessageHelper.getMessage("Wystapil_blad_walidacji_formularza"));
            }
            // The list is taken before the finally block deactivates the context, so it stays with
            // the caller.
            return context.getValidationErrors();
        } finally {
            ValidationContext.deactivate();
        }
    }

    /**
     * Groups declarations by action, numbers each group from 1 in read order, then sorts by action
     * and number. Example: save A, send B, save C gives A(save,1), C(save,2), B(send,1). A null
     * action makes groupingBy throw, which the caller turns into the generic error.
     */
    private List<IndexedValidatorDeclaration> indexValidators(List<ValidatorDeclaration> validators) {
        return validators.stream()
                .collect(Collectors.groupingBy(ButtonComponentDeclaration::getAction))
                .values()
                .stream()
                .flatMap(list -> IntStream.range(0, list.size())
                        .mapToObj(i -> new IndexedValidatorDeclaration(list.get(i), i + 1))
                )
                .sorted(Comparator
                        .comparing((IndexedValidatorDeclaration v) -> v.validatorDeclaration().getAction())
                        .thenComparing(IndexedValidatorDeclaration::index))
                .toList();
    }

}
