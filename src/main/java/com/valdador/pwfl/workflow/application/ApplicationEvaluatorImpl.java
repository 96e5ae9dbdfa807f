/*
 * Looks up a declared application in the component registry and runs it against an activity's
 * variables. An inactive declaration is only logged. A condition that reads as not fulfilled skips
 * the run unless the id belongs to a loop application. Otherwise input parameters are built and
 * the application is invoked through a Glowroot-traced method. Exceptions from that invocation go
 * to an error handler built from the declaration, and the resolved parameters, or null when
 * nothing ran, are returned in an ApplicationEvaluatorDto.
 */
package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.Condition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.activity.locking.LoopHandler;
import com.valdador.pwfl.workflow.application.declaration.ApplicationDeclaration;
import com.valdador.pwfl.workflow.application.errorhandler.ApplicationErrorHandlerFactory;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.glowroot.agent.api.Instrumentation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ApplicationEvaluatorImpl extends ComponentEvaluator implements ApplicationEvaluator {

    /**
     * Assigned by the constructor as well as by field injection.
     */
    @Autowired
    private WorkflowComponentRegistry componentRegistry;
    /**
     * Builds the handler that receives exceptions thrown by the application invocation.
     */
    @Autowired
    private ApplicationErrorHandlerFactory applicationErrorHandlerFactory;

    @Autowired
    public ApplicationEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        // Hands the function registry to ComponentEvaluator, whose inherited readCondition and
        // buildParameters are used in call.
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    /**
     * Invokes provided application with all parameters
     * (based on declaration) in context on specified activity.
     * Inactive applications are skipped.
     * Invocation consists on:
     * <br>
     * - evaluating application condition
     * - evaluating input parameters (if condition is fulfilled)
     * - invocation of application itself (if condition is fulfilled)
     * <br>
     * If inner application invocation throws exception,
     * then application error-handler is started
     *
     * @return {@link ApplicationEvaluatorDto} with resolved input parameters
     */
    @Override
    public ApplicationEvaluatorDto call(ApplicationDeclaration declaration, ActivityContextMap activityContextMap) {
        Application application = componentRegistry.getApplication(declaration.getId());

        // An unknown id fails here, before any logging or condition evaluation.
        if (application == null) {
            throw new ComponentNotRegisteredException("Declared application[" + declaration.getId() + "] is not registered.");
        }

        log.info("Evaluating application [{}]", application);

        if (StringUtils.isNotBlank(declaration.getCustomDescription())) {
            log.info("Application custom description: {}", declaration.getCustomDescription());
        }

        // Stays null when the declaration is inactive or its condition is not fulfilled, so the
        // returned DTO then carries null parameters.
        Parameters resolvedInputParameters = null;

        if (!declaration.isInactive()) {
            // The same context variables are shared by condition reading, parameter building,
            // invocation and error handling.
            ContextVariables contextVariables = new ContextVariables(application);
            ConditionDeclaration conditionDeclaration = declaration.getCondition();
            Map<String, Variable> variables = activityContextMap.getVariables();
            Condition condition = readCondition(conditionDeclaration, variables, contextVariables);

            // A null condition counts as fulfilled, and loop application ids run even when their
            // condition is not fulfilled.
            if (!LoopHandler.isAnyLoopAppId(declaration.getId()) && condition != null && !condition.isFulfilled()) {
                log.info("Condition not fulfilled. Application " + declaration.getId() + " is ignored");
            } else {
                // Parameters are built outside the try block, so a failure here propagates to the
                // caller instead of reaching the error handler.
                resolvedInputParameters = buildParameters(declaration, application, variables, contextVariables);

                try {
                    GlowrootApplicationMetadata applicationMetadata = new GlowrootApplicationMetadata(application);
                    invokeApplicationWithTrace(applicationMetadata, activityContextMap, application, contextVariables, resolvedInputParameters);
                } catch (Exception ex) {
                    log.info("Application [{}] throws exception. Starts error handling.", application.getId());

                    // The handler is chosen from the declaration's error-handler settings and
                    // receives the current variables, the context variables and the caught
                    // exception.
                    applicationErrorHandlerFactory
                            .getErrorHandler(declaration.getErrorHandler(), variables, contextVariables, ex)
                            .handle(ex);
                }
            }
        } else {
            log.info("Application: " + application.getId() + " is inactive");
        }

        return ApplicationEvaluatorDto.builder()
                .resolvedInputParameters(resolvedInputParameters)
                .build();
    }

    /**
     * The trace message reads id and name from argument 0, which is why the metadata object comes
     * first even though the body does not use it.
     */
    @Instrumentation.TraceEntry(timer = "Invoking component application", message = "Invoking component application [{{0.id}}] ({{0.name}})")
    private void invokeApplicationWithTrace(GlowrootApplicationMetadata applicationMetadata, ActivityContextMap activityContextMap, Application application,
                                            ContextVariables contextVariables, Parameters parameters) {
        application.invoke(parameters, activityContextMap, contextVariables);
    }

    @Getter
    private static class GlowrootApplicationMetadata {
        private String id;
        private String name;

        public GlowrootApplicationMetadata(Application application) {
            this.id = application.getId();
            this.name = application.getName();
        }
    }
}
