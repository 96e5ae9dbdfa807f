/*
 * Lets a Shark process call a workflow application through a tool agent. It reads the PARAMETERS,
 * CONDITION and ERROR_HANDLER extended attributes of the tool definition as JSON and turns them
 * into an ApplicationDeclaration. It then builds the activity's variables and hands both to the
 * ApplicationEvaluator. The changed context is synchronized within the Shark transaction.
 * ApplicationContext is activated for the process and activity for the whole call and deactivated
 * on every exit path.
 */
package com.valdador.pwfl.workflow.application;

import com.google.gson.JsonObject;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.application.declaration.ApplicationDeclaration;
import com.valdador.pwfl.workflow.application.declaration.ApplicationReader;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.Map;

import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.api.internal.toolagent.ApplicationBusy;
import org.enhydra.shark.api.internal.toolagent.ApplicationNotDefined;
import org.enhydra.shark.api.internal.toolagent.ApplicationNotStarted;
import org.enhydra.shark.api.internal.toolagent.ToolAgentGeneralException;
import org.enhydra.shark.toolagent.AbstractToolAgent;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

/**
 * Tool agent enabling the possibility to invoke the workflow applications
 * inside the processes.
 * <p>
 * Allows the definition of application parameters using the
 * <code>PARAMETERS</code> extended attribute and any conditions using the
 * <code>CONDITION</code> attribute defined in the process definition.
 * <p>
 * Each attribute value is described as JSON.
 */
public class ApplicationToolAgent extends AbstractToolAgent {

    private static final String PARAMETERS_ATTRIBUTE = "PARAMETERS";
    private static final String CONDITION_ATTRIBUTE = "CONDITION";
    private static final String ERROR_HANDLER_ATTRIBUTE = "ERROR_HANDLER";

    /**
     * These beans are fetched when the agent is constructed, so the Spring context must already be
     * available by then.
     */
    private final ApplicationReader reader = SpringContext.getBean(ApplicationReader.class);
    private final ApplicationEvaluator applicationEvaluator = SpringContext.getBean(ApplicationEvaluator.class);
    private final VariableFactory variableFactory = SpringContext.getBean(VariableFactory.class);

    @Override
    public void invokeApplication(final SharkTransaction t, final long handle, final String applicationName, final String processId,
            final String assId, final AppParameter[] parameters, final Integer appMode) throws ApplicationNotStarted,
            ApplicationNotDefined, ApplicationBusy, ToolAgentGeneralException {
        // The base implementation runs first so that the inherited state read below, such as
        // appTool, appName and cus, is in place.
        super.invokeApplication(t, handle, applicationName, processId, assId, parameters, appMode);
        String activityId = SharkUtilities.getAssignmentActivityId(assId);
        // The finally block pairs this activation with deactivate, so a failure never leaves the
        // process and activity active.
        ApplicationContext.activate(processId, activityId);
        try {
            // The status goes to 0 at the start, 4 after a successful call and synchronization,
            // and -1 when any exception occurs.
            status = 0L;

            String parametersJson = getJson(PARAMETERS_ATTRIBUTE);
            String conditionJson = getJson(CONDITION_ATTRIBUTE);
            String errorHandlerJson = getJson(ERROR_HANDLER_ATTRIBUTE);

            // The declaration is always built as active and without a custom description; the
            // application id is the tool's id.
            ApplicationDeclaration application = reader.readApplication(appTool.getId(), parametersJson, conditionJson, errorHandlerJson, false, null);

            ActivityContextMap context = getActivityContextMap(processId, activityId);
            applicationEvaluator.call(application, context);
            // Synchronization happens only after the application has run without throwing, so a
            // failing call writes nothing back through this path.
            context.synchronize(t);

            status = 4L;
        } catch (Exception ex) {
            // The failure is logged and then rethrown wrapped in ToolAgentGeneralException, so
            // Shark sees it as a tool agent error.
            cus.error("ApplicationToolAgent - application[" + appName + "] terminated incorrectly: " + ex);
            status = -1L;
            throw new ToolAgentGeneralException(ex);
        } finally {
            ApplicationContext.deactivate();
        }
    }

    /**
     * Returns the attribute's raw value, or "{}" when the attribute is absent. The reader
     * therefore always receives parseable JSON, for example an empty parameter map when PARAMETERS
     * is not declared.
     */
    private String getJson(final String extendedAttributeName) {
        ExtendedAttributes attrs = appTool.getExtendedAttributes();
        if (attrs.containsElement(extendedAttributeName)) {
            ExtendedAttribute parametersAttribute = attrs.getFirstExtendedAttributeForName(extendedAttributeName);
            String parametersJson = parametersAttribute.getVValue();
            return parametersJson;
        }
        return new JsonObject().toString();
    }

    /**
     * Raw context values for the activity are converted into typed Variables by the
     * VariableFactory, with true passed as its final flag, and then wrapped together with the
     * process and activity ids.
     */
    private ActivityContextMap getActivityContextMap(final String processId, final String activityId) {
        Map<String, Object> context = getActivityContext(processId, activityId);
        Map<String, Variable> variables = variableFactory.createVariables(processId, activityId, context, true);
        return new ActivityContextMap(processId, activityId, variables);
    }

    private Map<String, Object> getActivityContext(final String processId, final String activityId) {
        // Unlike the other beans, ActivityService is looked up on each call instead of being
        // cached in a field.
        ActivityService activityService = SpringContext.getBean(ActivityService.class);
        return activityService.getActivityContext(processId, activityId);
    }

}
