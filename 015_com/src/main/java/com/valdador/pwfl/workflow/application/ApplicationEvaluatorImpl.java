/*
 * Runs one declared workflow application against an activity's variables. The application is
 * looked up by id in the component registry, and its optional condition is checked. Then
 * parameters are built and the application is invoked. The condition and parameter steps use
 * helpers inherited from ComponentEvaluator, with a ContextVariables built from the application.
 * Any exception from the invocation itself goes to an error handler chosen from the declaration,
 * so it does not reach the caller directly.
 */
package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.Condition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.application.declaration.ApplicationDeclaration;
import com.valdador.pwfl.workflow.application.errorhandler.ApplicationErrorHandlerFactory;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The implementation of workflow applications evaluation process.
 * <p>
 * Allows the invocation of application based on its declaration.
 */
@Component
public class ApplicationEvaluatorImpl extends ComponentEvaluator implements ApplicationEvaluator {

    private static final Logger log = LoggerFactory.getLogger(ApplicationEvaluatorImpl.class);

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    private ApplicationErrorHandlerFactory applicationErrorHandlerFactory;

    /**
     * The registry comes in through the constructor, while the error handler factory is injected
     * into its field after construction.
     */
    @Autowired
    public ApplicationEvaluatorImpl(final FunctionRegistry functionRegistry, final WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    /**
     * Calls the given application.
     * <p>
     * When the application fails, the proper error handler is invoked.
     * 
     * @param declaration
     *            The declaration of the workflow application - invoked
     *            application id and additional arguments.
     * @param activityContextMap
     *            The activity context map.
     */
    @Override
    public void call(final ApplicationDeclaration declaration, final ActivityContextMap activityContextMap) {
        Application application = componentRegistry.getApplication(declaration.getId());
        // An unknown id fails at once, before any condition is read or parameters are built.
        if (application == null) {
            throw new ComponentNotRegisteredException("Declared application[" + declaration.getId() + "] is not registered.");
        }
        ContextVariables contextVariables = new ContextVariables(application);
        ConditionDeclaration conditionDeclaration = declaration.getCondition();

        // The same variables map is used to evaluate the condition, to build the parameters and to
        // choose the error handler.
        Map<String, Variable> variables = activityContextMap.getVariables();
        Condition condition = readCondition(conditionDeclaration, variables, contextVariables);
        // A null condition means none was declared, so the application runs; it is skipped only
        // when a condition exists and is not fulfilled.
        if (condition != null && !condition.isFulfilled()) {
            log.debug("Condition not fulfilled. Application " + declaration.getId() + " is ignored");
        } else {
            // Parameters are built only for applications that will actually run.
            Parameters parameters = buildParameters(declaration, application, variables, contextVariables);
            // Only exceptions thrown by invoke are handled here; failures while reading the
            // condition or building parameters propagate to the caller unchanged.
            try {
                application.invoke(parameters, activityContextMap, contextVariables);
            } catch (Exception ex) {
                log.debug("Application [{}] throws exception. Starts error handling.", application.getId());
                applicationErrorHandlerFactory.getErrorHandler(declaration.getErrorHandler(),
                        variables, contextVariables, ex).handle(ex);
            }
        }
    }

}
