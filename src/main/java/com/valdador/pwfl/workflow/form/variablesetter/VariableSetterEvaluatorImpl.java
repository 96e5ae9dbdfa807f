/*
 * Runs a declared variable setter for the current acceptance context. The setter is looked up in
 * the component registry by declaration id and logged for every declaration, but only an active
 * one is invoked through the inherited component call. That call is wrapped in a Glowroot trace
 * entry, and afterwards logging is enabled on the context; an inactive declaration only produces a
 * log line.
 */
package com.valdador.pwfl.workflow.form.variablesetter;

import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.variablesetter.declaration.VariableSetterDeclaration;

import org.glowroot.agent.api.Instrumentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of a {@link VariableSetterEvaluator}.
 */
@Component
public class VariableSetterEvaluatorImpl extends ComponentEvaluator implements VariableSetterEvaluator {

    private static final Logger log = LoggerFactory.getLogger(VariableSetterEvaluatorImpl.class);

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    public VariableSetterEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public void call(VariableSetterDeclaration declaration, ActivityContextMap activityContextMap) {
        // Context and setter are fetched before the inactive check, so the lookup and the log line
        // happen for inactive declarations too.
        AcceptanceContext context = AcceptanceContext.current();
        VariableSetter variableSetter = componentRegistry.getVariableSetter(declaration.getId());
        log.info("Evaluating variable setter [{}]", variableSetter);

        if (!declaration.isInactive()) {
            callVariableSetterWithTrace(new GlowrootVariableSetterMetadata(variableSetter), declaration,
                    activityContextMap, context, variableSetter);
            // This line is reached only if the setter call returns; nothing here catches
            // exceptions, so failures propagate unchanged and logging stays as it was.
            context.enableLogging();
        } else {
            log.info("VariableSetter " + declaration.getId() + " is inactive");
        }
    }

    /**
     * Glowroot reads {{0.id}} and {{0.name}} from the first argument's getters, and the metadata
     * parameter serves only that message.
     */
    @Instrumentation.TraceEntry(message = "Invoking component variable setter [{{0.id}}] ({{0.name}})",
            timer = "Invoking component variable setter")
    private void callVariableSetterWithTrace(GlowrootVariableSetterMetadata variableSetterMetadata,
            VariableSetterDeclaration declaration, ActivityContextMap activityContextMap, AcceptanceContext context,
            VariableSetter variableSetter) {
        call(declaration, variableSetter, activityContextMap, context.getActionName());
    }

    /**
     * Holds a snapshot of the setter's id and name, taken at construction, for the trace message.
     */
    private static class GlowrootVariableSetterMetadata {
        private String id;
        private String name;

        public GlowrootVariableSetterMetadata(VariableSetter variableSetter) {
            this.id = variableSetter.getId();
            this.name = variableSetter.getName();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

}
