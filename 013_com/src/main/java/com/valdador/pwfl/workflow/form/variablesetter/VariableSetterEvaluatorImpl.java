/*
 * Runs a variable setter that a form declaration refers to. It looks up the registered setter by
 * the declaration's id and logs it with the shortened custom description. Unless the declaration
 * is inactive, it runs the setter through a traced private method, which passes the declaration,
 * setter, activity context map and the current context's action name to the inherited
 * ComponentEvaluator call. A small nested holder copies the setter's id and name so the trace
 * entry can show them.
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

@Component
public class VariableSetterEvaluatorImpl extends ComponentEvaluator implements VariableSetterEvaluator {

    private static final Logger log = LoggerFactory.getLogger(VariableSetterEvaluatorImpl.class);

    /**
     * Injected by field and also assigned in the constructor, so it is set before any call.
     */
    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    public VariableSetterEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public void call(VariableSetterDeclaration declaration, ActivityContextMap activityContextMap) {
        // The thread's current acceptance context is read once up front; it supplies the action
        // name for the setter and has logging re-enabled after an active run.
        AcceptanceContext context = AcceptanceContext.current();
        VariableSetter variableSetter = componentRegistry.getVariableSetter(declaration.getId());
        String customDescription = declaration.getShortenedCustomDescription();
        log.info("Evaluating variable setter [{}, customDescription={}]", variableSetter, customDescription);
        // Inactive declarations are only logged; the setter is not invoked and the context's
        // logging is left unchanged.
        if (!declaration.isInactive()) {
            callVariableSetterWithTrace(new GlowrootVariableSetterMetadata(variableSetter), declaration, activityContextMap, context, variableSetter);
            // Runs only after the setter returns normally; if the setter throws, logging is not
            // re-enabled here.
            context.enableLogging();
        } else {
            log.info("VariableSetter " + declaration.getId() + " is inactive");
        }
    }

    /**
     * The {{0.id}} and {{0.name}} placeholders read getId and getName from the first argument,
     * which is why the metadata holder is passed first.
     */
    @Instrumentation.TraceEntry(
            timer = "Invoking component variable setter",
            message = "Invoking component variable setter [{{0.id}}] ({{0.name}})")
    private void callVariableSetterWithTrace(GlowrootVariableSetterMetadata variableSetterMetadata, VariableSetterDeclaration declaration, ActivityContextMap activityContextMap,
                                               AcceptanceContext context, VariableSetter variableSetter) {
        call(declaration, variableSetter, activityContextMap, context.getActionName());
    }

    /**
     * Copies the setter's id and name at construction so the trace message reads plain getters.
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
