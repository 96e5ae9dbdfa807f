/*
 * Bridges the Shark workflow engine to application components. When the engine invokes an
 * application tool, the agent reads the tool's XPDL extended attributes, turns them into an
 * ApplicationDeclaration, loads the activity's variables and hands both to the
 * ApplicationEvaluator. String values about to be written back are checked against column length
 * limits before the context is synchronized within the Shark transaction. The parameters resolved
 * by the last invocation stay on the agent for resolveInputParameters, and ApplicationContext is
 * activated for the process and activity only while invokeApplication runs.
 */
package com.valdador.pwfl.workflow.application;

import com.google.gson.JsonObject;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.database.length.ColumnLengthUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.application.declaration.ApplicationDeclaration;
import com.valdador.pwfl.workflow.application.declaration.ApplicationReader;
import com.valdador.pwfl.workflow.application.validation.VariableMaximumLengthExceededException;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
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
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Simple tool-agent implementation that gets parameters (application name and parameter map)
 * from XPDL extended attributes and calls API methods to delegate invokation
 * to appropriate application component.
 * <br>
 * Application parameters are read from single extended attribute with name "PARAMETERS" that
 * contains json mapping parameter names to parameter declaration.
 * <br>
 * Application condition is read from single extended attribute with name "CONDITION" that
 * contains json with condition declaration.
 * <br>
 */
public class ApplicationToolAgent extends AbstractToolAgent {

    /**
     * Names of the extended attributes read from the application tool, each looked up through
     * getJson.
     */
    private static final String PARAMETERS_ATTRIBUTE = "PARAMETERS";
    private static final String CONDITION_ATTRIBUTE = "CONDITION";
    private static final String ERROR_HANDLER_ATTRIBUTE = "ERROR_HANDLER";
    private static final String INACTIVE_ATTRIBUTE = "INACTIVE";
    private static final String CUSTOM_DESCRIPTION_ATTRIBUTE = "CUSTOM_DESCRIPTION";

    /**
     * Set by invokeApplication and returned by resolveInputParameters. It is null when the
     * evaluator skipped the application, and it keeps an earlier value if a later call fails
     * before the assignment.
     */
    private Parameters resolvedInputParameters;

    /**
     * These beans are fetched from the Spring context when the agent is constructed, so the
     * context must already be running.
     */
    private final ApplicationReader reader = SpringContext.getBean(ApplicationReader.class);
    private final ApplicationEvaluator applicationEvaluator = SpringContext.getBean(ApplicationEvaluator.class);
    private final VariableFactory variableFactory = SpringContext.getBean(VariableFactory.class);


    @Override
    public void invokeApplication(SharkTransaction t, long handle, String applicationName,
                                  String processId, String assId, AppParameter[] sharkAppParams,
                                  Integer appMode) throws ApplicationNotStarted, ApplicationNotDefined, ApplicationBusy, ToolAgentGeneralException {

        // Runs the base tool-agent handling first; appTool, appName and status used below are
        // inherited fields.
        super.invokeApplication(t, handle, applicationName, processId, assId, sharkAppParams, appMode);
        String activityId = SharkUtilities.getAssignmentActivityId(assId);
        // Deactivation happens in the finally block, whether the invocation succeeds or throws.
        ApplicationContext.activate(processId, activityId);

        try {
            status = 0L;

            String parametersJson = getJson(PARAMETERS_ATTRIBUTE);
            String conditionJson = getJson(CONDITION_ATTRIBUTE);
            String errorHandlerJson = getJson(ERROR_HANDLER_ATTRIBUTE);
            String customDescription = getJson(CUSTOM_DESCRIPTION_ATTRIBUTE);
            // A missing INACTIVE attribute yields "{}", which Boolean.parseBoolean reads as false,
            // so an application is active unless the value is a case-insensitive "true".
            boolean inactive = Boolean.parseBoolean(getJson(INACTIVE_ATTRIBUTE));

            // The tool's own id selects the application component, and the reader parses the JSON
            // strings.
            ApplicationDeclaration application = reader.readApplication(appTool.getId(), parametersJson, conditionJson, errorHandlerJson, inactive, customDescription);

            ActivityContextMap context = getActivityContextMap(processId, activityId);

            resolvedInputParameters = applicationEvaluator.call(application, context)
                    .getResolvedInputParameters();

            // The length checks run before synchronize, so an oversized value aborts the call
            // before the context is written.
            validateValues(context.getValuesToSynchronize(), processId, context);

            context.synchronize(t);

            // Status 4 is set only after synchronization succeeds; any exception sets -1 and is
            // rethrown wrapped in ToolAgentGeneralException.
            status = 4L;

        } catch (Exception ex) {
            cus.error("ApplicationToolAgent - application[" + appName + "] terminated incorrectly: " + ex);
            status = -1L;
            throw new ToolAgentGeneralException(ex);
        } finally {
            ApplicationContext.deactivate();
        }
    }

    @Override
    public Parameters resolveInputParameters() {
        return resolvedInputParameters;
    }

    /**
     * Returns the value of the first attribute with the given name, or the empty JSON object
     * string "{}" when the tool has none, so callers always get a non-null string.
     */
    private String getJson(String extendedAttributeName) {
        ExtendedAttributes attributes = appTool.getExtendedAttributes();
        if (attributes.containsElement(extendedAttributeName)) {
            ExtendedAttribute attribute = attributes.getFirstExtendedAttributeForName(extendedAttributeName);
            return attribute.getVValue();
        }

        return new JsonObject().toString();
    }

    private ActivityContextMap getActivityContextMap(String processId, String activityId) {
        Map<String, Object> context = getActivityContext(processId, activityId);
        Map<String, Variable> variables = variableFactory.createVariables(processId, activityId, context, true);
        return new ActivityContextMap(processId, activityId, variables);
    }

    private Map<String, Object> getActivityContext(String processId, String activityId) {
        ActivityService activityService = SpringContext.getBean(ActivityService.class);
        return activityService.getActivityContext(processId, activityId);
    }

    /**
     * Only String values are checked; values of other types pass unchecked.
     */
    private void validateValues(Map<String, Object> values, String procesId, ActivityContextMap activityContextMap) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() instanceof String) {
                Variable variable = activityContextMap.getVariable(entry.getKey());

                List<String> stringValues;
                // Array variables hold elements joined by ';', and the -1 limit keeps trailing
                // empty elements, so "ab;;" splits into "ab", "" and "".
                if (variable.isArray()) {
                    String stringValue = (String) entry.getValue();
                    stringValues = Arrays.asList(stringValue.split(";", -1));
                } else {
                    stringValues = Collections.singletonList((String) entry.getValue());
                }

                // When every element is at most 4000 characters, the value is accepted without
                // looking up the process or the column limit.
                boolean allDontExceed = stringValues.stream()
                        .allMatch(value -> value.length() <= 4000);

                if (allDontExceed) {
                    continue;
                }

                ProcessService processService = SpringContext.getBean(ProcessService.class);
                Process process = processService.getProcess(procesId, "processDefinition");
                // Without a process the limit cannot be resolved, so the value is let through.
                if (process == null) {
                    continue;
                }

                // Formal parameters are not subject to the column length limit
                String processDefinitionId = process.getProcessDefinition().getProcessDefinitionId();
                // The workflow process definition is found in the XPDL package named by the
                // process definition's package id.
                XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
                Package pack = xpdlPackageManager.getPackage(process.getProcessDefinition().getPackageId());
                WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefinitionId);
                if (workflowProcess.getFormalParameter(variable.getId()) != null) {
                    continue;
                }

                // The limit is read from base properties for this process definition and variable,
                // with 4000 passed as the fallback. For example, with a configured 8000 a
                // 5000-character element passes, while under the fallback it fails.
                int maxLength = ColumnLengthUtils.getColumnLengthFromBaseProperties(processDefinitionId, entry.getKey(), 4000);
                for (String stringValue : stringValues) {
                    if (StringUtils.length(stringValue) > maxLength) {
                        // The message gives the variable name, the element's length and the limit.
                        // For an array, the first element over the limit triggers the exception.
                        throw new VariableMaximumLengthExceededException("Przekroczono maksymaln\u0105 d\u0142ugo\u015b\u0107 dla zmiennej " + entry.getKey() + ". Zmienna mia\u0142a d\u0142ugo\u015b\u0107 " + stringValue.length() + ", a limit wynosi " + maxLength);
                    }
                }
            }
        }
    }

}
