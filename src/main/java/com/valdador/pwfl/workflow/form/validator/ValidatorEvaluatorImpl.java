/*
 * Evaluates a declared form validator within the current validation context. For an active
 * declaration, it first evaluates the error text and the confirmation message and title as string
 * parameters against the activity's variables and stores them in the context. It then resolves the
 * validator and runs it through the inherited component call inside a Glowroot trace entry. While
 * this runs, the declaration id is marked as the current validator in the context's error list,
 * and the mark is removed on every path. Any failure adds two messages to that list and is
 * rethrown wrapped in ValidatorEvaluatorException, while inactive declarations are only logged.
 */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.form.validator.CustomValidatorComponent;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.declaration.DefinedConfirmationDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedErrorDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.IndexedValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.error.DefinedConfirmation;
import com.valdador.pwfl.workflow.form.validator.error.DefinedError;
import com.valdador.pwfl.workflow.form.validator.error.ValidatorEvaluatorException;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import org.glowroot.agent.api.Instrumentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of a {@link ValidatorEvaluator}.
 */
@Component
public class ValidatorEvaluatorImpl extends ComponentEvaluator implements ValidatorEvaluator {

    private static final Logger log = LoggerFactory.getLogger(ValidatorEvaluatorImpl.class);

    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    public ValidatorEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        // The function registry goes to ComponentEvaluator, whose call and getArgument methods
        // this class relies on.
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public void call(ValidatorDeclaration declaration, ActivityContextMap contextMap) {
        // Wraps the declaration with a null index, which makes logStartOfEvaluation choose its log
        // message without an index.
        call(new IndexedValidatorDeclaration(declaration, null), contextMap);
    }

    @Override
    public void call(IndexedValidatorDeclaration indexedValidatorDeclaration, ActivityContextMap contextMap) {
        ValidatorDeclaration declaration = indexedValidatorDeclaration.validatorDeclaration();

        // Inactive declarations skip context setup, parameter evaluation and the validator
        // entirely.
        if (!declaration.isInactive()) {
            ValidationContext context = ValidationContext.current();
            // The mark is set before the try so the finally block can remove it even when
            // parameter evaluation throws.
            context.getValidationErrors().setCurrentValidator(declaration.getId());
            try {
                Map<String, Variable> variables = contextMap.getVariables();
                DefinedConfirmation confirmation = createConfirmation(declaration, variables);
                DefinedError error = createError(declaration, variables);
                // Confirmation and error are evaluated and stored before the validator is resolved
                // or called, so a failure while evaluating them reaches the catch block and the
                // validator never runs.
                context.setConfirmation(confirmation);
                context.setError(error);

                // This lookup is separate from the ones in evaluateStringParam, which resolves the
                // validator once per evaluated parameter, so each active call resolves it four
                // times in all.
                Validator validator = getValidator(declaration);
                logStartOfEvaluation(validator, indexedValidatorDeclaration);
                // The metadata object is built only to supply the id and name for the trace
                // message.
                callValidatorWithTrace(new GlowrootValidatorMetadata(validator), declaration, contextMap, context,
                        validator);
                // This line is reached only when the validator returns normally.
                context.enableLogging();
            } catch (Exception exception) {
                // The first message names the failing declaration through the localized key; the
                // second is the deepest cause's own message, so for a chain wrapper -> B -> C it
                // is C's message.
                context.getValidationErrors()
                        .add(MessageHelper.getMessage("Blad_wykonywania_walidatora", declaration.getId()));
                context.getValidationErrors().add(errorMessage(rootCause(exception)));
                // Both messages are added before rethrowing, so a caller that catches this
                // exception still finds them in the context.
                throw new ValidatorEvaluatorException(exception);
            } finally {
                // This runs on success and failure alike, so the mark never outlives this call.
                context.getValidationErrors().removeCurrentValidator();
            }
        } else {
            log.info("Validator " + declaration.getId() + " is inactive");
        }
    }

    /**
     * The registered validator of the declared id, else the form validator class that the id names.
     */
    private Validator getValidator(ValidatorDeclaration declaration) {
        Validator validator = componentRegistry.getValidator(declaration.getId());
        return validator != null ? validator : CustomValidatorComponent.forDeclaration(declaration);
    }

    /**
     * Glowroot fills {{0.id}} and {{0.name}} from the getters of the first argument, the metadata
     * object, and times the call under the named timer.
     */
    @Instrumentation.TraceEntry(message = "Calling validator [{{0.id}}] ({{0.name}})", timer = "Calling validator")
    private void callValidatorWithTrace(GlowrootValidatorMetadata validatorMetadata, ValidatorDeclaration declaration,
            ActivityContextMap contextMap, ValidationContext context, Validator validator) {
        call(declaration, validator, contextMap, context.getActionName());
    }

    /**
     * Create error message with evaluated parameters.
     *
     * @param declaration declaration of validator
     * @return production implementation of an error
     */
    private DefinedError createError(ValidatorDeclaration declaration, Map<String, Variable> variables) {
        DefinedErrorDeclaration errorDeclaration = declaration.getError();
        // The error parameter is evaluated as a STRING under the id "error", and its value is then
        // turned into text with toString.
        Argument error = evaluateStringParam(declaration, errorDeclaration.getErrorDeclaration(), variables, "error");
        return new DefinedError(error.get().toString());
    }

    /**
     * Creates confirmation message with evaluated parameters.
     *
     * @param declaration declaration of validator
     * @return production implementation of a confirmation
     */
    private DefinedConfirmation createConfirmation(ValidatorDeclaration declaration, Map<String, Variable> variables) {
        DefinedConfirmationDeclaration confirmationDeclaration = declaration.getConfirmation();
        // Message and title are evaluated separately, message first, each as a STRING parameter
        // under its own id.
        Argument messageArgument = evaluateStringParam(declaration, confirmationDeclaration.getMessageDeclaration(),
                variables, "confirmationMessage");
        Argument titleArgument = evaluateStringParam(declaration, confirmationDeclaration.getTitleDeclaration(),
                variables, "confirmationTitle");
        String message = messageArgument.get().toString();
        String title = titleArgument.get().toString();
        return new DefinedConfirmation(message, title);
    }

    private Argument evaluateStringParam(ValidatorDeclaration declaration, ParameterDeclaration parameterDeclaration,
            Map<String, Variable> variables, String id) {
        // Builds a STRING parameter definition named by id, then lets the inherited getArgument
        // evaluate the declared parameter against the activity variables and the context variables
        // built from the resolved validator.
        Validator validator = getValidator(declaration);
        ContextVariables contextVariables = new ContextVariables(validator);
        ParameterDefinition<?> confirmationDefinition = new ParameterDefinition(id, Types.STRING);
        return getArgument(declaration, confirmationDefinition, parameterDeclaration, variables, contextVariables);
    }

    /**
     * Follows getCause until it returns null; an exception with no cause is itself the result.
     */
    private Throwable rootCause(Throwable sourceException) {
        Throwable rootException = sourceException;
        while (rootException.getCause() != null) {
            rootException = rootException.getCause();
        }
        return rootException;
    }

    private String errorMessage(Throwable exception) {
        // The result may be null when the exception carries no message.
        return exception.getLocalizedMessage();
    }

    /**
     * The index comes from IndexedValidatorDeclaration and is null when the single-declaration
     * overload was used; only a non-null index appears in the log line.
     */
    private void logStartOfEvaluation(Validator validator, IndexedValidatorDeclaration indexedValidator) {
        String customDescription = indexedValidator.validatorDeclaration().getShortenedCustomDescription();
        if (indexedValidator.index() == null) {
            log.info("Evaluating validator [{}, customDescription={}]", validator, customDescription);
        } else {
            log.info("Evaluating validator [{}, customDescription={}, index={}]", validator, customDescription,
                    indexedValidator.index());
        }
    }

    /**
     * Captures the validator's id and name at construction so the trace annotation can read them
     * through getters.
     */
    private static class GlowrootValidatorMetadata {
        private String id;
        private String name;

        public GlowrootValidatorMetadata(Validator validator) {
            this.id = validator.getId();
            this.name = validator.getName();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

}
