/*
 * Turns an error-handler declaration into a runnable handler when an application fails.
 * getErrorHandler picks the handler kind from the declared type, and each resolve method evaluates
 * one declared parameter against the current variables and context through getArgument, which
 * pairs it with its fixed definition. A missing declaration or missing parameter yields a default
 * handler or a null field rather than an error. The exception passed in is read only when the
 * comment asks for the error text to be appended.
 */
package com.valdador.pwfl.workflow.application.errorhandler;

import com.valdador.pwfl.component.EvaluableParameter;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.application.declaration.ApplicationErrorHandlerDeclaration;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApplicationErrorHandlerFactory {

    private final static Logger log = LoggerFactory.getLogger(ApplicationErrorHandlerFactory.class);

    @Autowired
    private FunctionRegistry functionRegistry;

    /**
     * STOP fills only the comment and user message, while CONTINUE fills only the comment and the
     * variables and values to assign; each resolved field stays null when its parameter is not
     * declared.
     */
    public ApplicationErrorHandler getErrorHandler(ApplicationErrorHandlerDeclaration declaration, Map<String, Variable> variables, ContextVariables contextVariables, Exception ex) {
        // With no declaration, the returned handler has no comment or user message set.
        if (declaration == null) {
            log.info("Executing default BLOCK error handler.");
            return new BlockErrorHandler();
        }
        switch (declaration.getType()) {
            case STOP:
                BlockErrorHandler handler = new BlockErrorHandler();
                handler.setComment(resolveComment(declaration, variables, contextVariables, ex));
                handler.setUserMessage(resolveUserMessage(declaration, variables, contextVariables));
                log.info("Executing BLOCK error handler: {}", handler);
                return handler;
            case CONTINUE:
                ContinueErrorHandler errorHandler = new ContinueErrorHandler();
                errorHandler.setComment(resolveComment(declaration, variables, contextVariables, ex));
                errorHandler.setVariables(resolveVariables(declaration, variables, contextVariables));
                errorHandler.setValues(resolveValues(declaration, variables, contextVariables));
                log.info("Executing CONTINUE error handler: {}", errorHandler);
                return errorHandler;
            default:
                log.info("Unknown error handler type - {}. Executing default BLOCK error handler.", declaration.getType());
                return new BlockErrorHandler();
        }
    }

    /**
     * Returns null when no comment is declared, so addErrorToComment has no effect on its own.
     * When the flag evaluates to true, the root cause's message is appended: comment "Import
     * failed" and root message "timeout" give "Import failed: timeout", while an empty evaluated
     * comment gives just "timeout".
     */
    private String resolveComment(ApplicationErrorHandlerDeclaration declaration,
                                  Map<String, Variable> variables, ContextVariables contextVariables, Exception ex) {
        if (declaration.getComment() == null) {
            return null;
        }
        String commentContent = getArgument(ApplicationErrorHandlerDeclaration.getParameterDefinition("comment"),
                declaration.getComment(), variables, contextVariables);
        if (declaration.getAddErrorToComment() != null) {
            Boolean shouldResolveException = getArgument(ApplicationErrorHandlerDeclaration.getParameterDefinition("addErrorToComment"),
                    declaration.getAddErrorToComment(), variables, contextVariables);
            if (shouldResolveException) {
                String rootMessage = rootMessage(ex);
                if (StringUtils.isNotEmpty(commentContent)) {
                    commentContent += ": " + rootMessage;
                } else {
                    commentContent = rootMessage;
                }
            }
        }
        return commentContent;
    }

    /**
     * Falls back to "Unknown exception" when the deepest cause has a null, empty or
     * whitespace-only message.
     */
    private String rootMessage(Exception e) {
        Throwable exception = rootCause(e);
        return StringUtils.isBlank(exception.getMessage()) ?
                "Unknown exception" : exception.getMessage();
    }

    /**
     * Follows getCause links until one returns null, so for A caused by B caused by C it returns
     * C, and an exception with no cause returns itself.
     */
    private Throwable rootCause(Throwable exception) {
        Throwable cause = exception;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    private String resolveUserMessage(ApplicationErrorHandlerDeclaration declaration,
                                      Map<String, Variable> variables, ContextVariables contextVariables) {
        if (declaration.getUserMessage() == null) {
            return null;
        }
        return getArgument(ApplicationErrorHandlerDeclaration.getParameterDefinition("userMessage"),
                declaration.getUserMessage(), variables, contextVariables);
    }

    private Variable[] resolveVariables(ApplicationErrorHandlerDeclaration declaration,
                                        Map<String, Variable> variables, ContextVariables contextVariables) {
        // A missing setters map and a missing "variables" entry both mean nothing is assigned,
        // signalled by null.
        if (declaration.getSetters() == null || declaration.getSetters().get("variables") == null) {
            return null;
        }
        return getArgument(ApplicationErrorHandlerDeclaration.getParameterDefinition("variables"),
                declaration.getSetters().get("variables"), variables, contextVariables);
    }

    private String[] resolveValues(ApplicationErrorHandlerDeclaration declaration,
                                   Map<String, Variable> variables, ContextVariables contextVariables) {
        // Mirrors resolveVariables for the "values" entry; the handler later pairs the two arrays
        // by index.
        if (declaration.getSetters() == null || declaration.getSetters().get("values") == null) {
            return null;
        }
        return getArgument(ApplicationErrorHandlerDeclaration.getParameterDefinition("values"),
                declaration.getSetters().get("values"), variables, contextVariables);
    }

    /**
     * Builds an evaluable parameter from the definition, declaration, variables, function registry
     * and context, then casts its evaluated result unchecked to the caller's type, so a definition
     * whose type does not match the receiving field fails only where the result is assigned.
     */
    private <T> T getArgument(ParameterDefinition<?> parameter, ParameterDeclaration parameterDeclaration,
                              Map<String, Variable> variables, ContextVariables contextVariables) {
        EvaluableParameter evaluableParameter = new EvaluableParameter(parameter, parameterDeclaration, variables, functionRegistry, contextVariables);
        return (T) evaluableParameter.getEvaluated().get();
    }
}
