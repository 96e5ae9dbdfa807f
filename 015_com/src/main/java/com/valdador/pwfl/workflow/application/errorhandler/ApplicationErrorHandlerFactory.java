/*
 * Turns an optional error-handler declaration into a ready handler after an application step
 * throws. A STOP declaration yields a BlockErrorHandler carrying a comment and user message, and a
 * CONTINUE declaration yields a ContinueErrorHandler carrying a comment plus variables and the
 * values to assign to them. A null declaration or any other type gives a BlockErrorHandler with
 * nothing set. Every declared piece is evaluated through getArgument, which wraps it in an
 * EvaluableParameter together with the workflow variables, the context variables and the injected
 * function registry.
 */
package com.valdador.pwfl.workflow.application.errorhandler;

import static com.valdador.pwfl.workflow.application.declaration.ApplicationErrorHandlerDeclaration.getParameterDefinition;

import com.valdador.pwfl.component.EvaluableParameter;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.application.declaration.ApplicationErrorHandlerDeclaration;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import lombok.val;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApplicationErrorHandlerFactory {

    private static final Logger log = LoggerFactory.getLogger(ApplicationErrorHandlerFactory.class);

    /**
     * Injected registry that getArgument passes to every EvaluableParameter so declared
     * expressions can call registered functions.
     */
    @Autowired
    private FunctionRegistry functionRegistry;

    /**
     * The exception is used only when building the comment, and only if the declaration asks to
     * add the error to it.
     */
    public ApplicationErrorHandler getErrorHandler(ApplicationErrorHandlerDeclaration declaration,
            Map<String, Variable> variables, ContextVariables contextVariables,
            Exception ex) {
        // With no declaration there is nothing to evaluate, so the handler gets no comment and no
        // user message.
        if (declaration == null) {
            log.debug("Executing default BLOCK error handler.");
            return new BlockErrorHandler();
        }
        switch (declaration.getType()) {
            case STOP: {
                val handler = new BlockErrorHandler();
                // The STOP type is built as a BlockErrorHandler, which is why the debug logs say
                // BLOCK.
                handler.setComment(resolveComment(declaration, variables, contextVariables, ex));
                handler.setUserMessage(resolveUserMessage(declaration, variables, contextVariables));
                log.debug("Executing BLOCK error handler: {}", handler);
                return handler;
            }
            case CONTINUE: {
                val handler = new ContinueErrorHandler();
                handler.setComment(resolveComment(declaration, variables, contextVariables, ex));
                // Variables and values are resolved separately here and paired later by position
                // inside ContinueErrorHandler.handle.
                handler.setVariables(resolveVariables(declaration, variables, contextVariables));
                handler.setValues(resolveValues(declaration, variables, contextVariables));
                log.debug("Executing CONTINUE error handler: {}", handler);
                return handler;
            }
            // Any type other than STOP or CONTINUE falls back to the same bare block handler as a
            // null declaration.
            default: {
                log.debug("Unknown error handler type - {}. Executing default BLOCK error handler.", declaration.getType());
                return new BlockErrorHandler();
            }
        }
    }

    private String resolveComment(ApplicationErrorHandlerDeclaration declaration,
            Map<String, Variable> variables,
            ContextVariables contextVariables, Exception ex) {
        // Without a declared comment the result is null, even when addErrorToComment is set, so
        // the error text is never attached on its own.
        if (declaration.getComment() == null) {
            return null;
        }

        String commentContent = getArgument(
                getParameterDefinition("comment"),
                declaration.getComment(),
                variables,
                contextVariables);

        if (declaration.getAddErrorToComment() != null) {
            Boolean shouldResolveException = getArgument(getParameterDefinition("addErrorToComment"),
                    declaration.getAddErrorToComment(),
                    variables,
                    contextVariables);
            // Example: a comment evaluating to "Scoring failed" and a root cause with message
            // "timeout" give "Scoring failed: timeout"; an empty comment gives just "timeout".
            if (shouldResolveException) {
                String rootMessage = rootMessage(ex);
                if (StringUtils.isNotEmpty(commentContent)) {
                    commentContent = commentContent + ": " + rootMessage;
                } else {
                    commentContent = rootMessage;
                }
            }
        }
        return commentContent;
    }

    private String rootMessage(Exception e) {
        Throwable rootException = rootCause(e);
        // A root cause with a null, empty or whitespace-only message is reported as "Unknown
        // exception", so the appended text is never blank.
        return StringUtils.isBlank(rootException.getMessage()) ? "Unknown exception" : rootException.getMessage();
    }

    private Throwable rootCause(Throwable exception) {
        Throwable rootException = exception;
        // Walks the getCause chain to the deepest throwable, because outer wrappers often carry
        // less useful messages than the original failure.
        while (rootException.getCause() != null) {
            rootException = rootException.getCause();
        }
        return rootException;
    }

    private String resolveUserMessage(ApplicationErrorHandlerDeclaration declaration,
            Map<String, Variable> variables,
            ContextVariables contextVariables) {
        // A missing user message stays null rather than becoming an empty string.
        if (declaration.getUserMessage() == null) {
            return null;
        }
        return getArgument(
                getParameterDefinition("userMessage"),
                declaration.getUserMessage(),
                variables,
                contextVariables);
    }

    private Variable[] resolveVariables(ApplicationErrorHandlerDeclaration declaration,
            Map<String, Variable> variables,
            ContextVariables contextVariables) {
		// Returning null when the setters map or its "variables" entry is missing makes
		// ContinueErrorHandler skip all assignments.
		if (declaration.getSetters() == null || declaration.getSetters().get("variables") == null)
			return null;
        Variable[] variablesToAssign = getArgument(
                getParameterDefinition("variables"),
                (ParameterDeclaration) declaration.getSetters().get("variables"),
                variables,
                contextVariables);
        return variablesToAssign;
    }

    private String[] resolveValues(ApplicationErrorHandlerDeclaration declaration,
            Map<String, Variable> variables,
            ContextVariables contextVariables) {
		// Same rule as for variables, so a CONTINUE handler with only one of the two setters
		// assigns nothing.
		if (declaration.getSetters() == null || declaration.getSetters().get("values") == null)
			return null;
        String[] values = getArgument(
                getParameterDefinition("values"),
                (ParameterDeclaration) declaration.getSetters().get("values"),
                variables,
                contextVariables);
        return values;
    }

    /**
     * The result is cast without checks, so the type the caller assigns it to decides T; a
     * mismatch only shows up as a ClassCastException at that call site.
     */
    private <T> T getArgument(ParameterDefinition<?> parameter,
            ParameterDeclaration parameterDeclaration, Map<String, Variable> variables,
            ContextVariables contextVariables) {
        EvaluableParameter evaluableParameter = new EvaluableParameter(parameter, parameterDeclaration, variables,
                functionRegistry, contextVariables);
        return (T) evaluableParameter.getEvaluated().get();
    }
}
