package org.enhydra.shark;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.api.internal.toolagent.ApplicationNotDefined;
import org.enhydra.shark.api.internal.toolagent.ToolAgentGeneralException;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.toolagent.AbstractToolAgent;
import org.enhydra.shark.xpdl.XMLElement;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Application;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.Tool;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Stand-in for the workflow engine: runs the tools of an automatic activity. Each tool calls the
 * application of its Id; the application's ToolAgentClass extended attribute, else the
 * DefaultToolAgent setting, names the tool agent class that runs it. Tool parameters are the
 * activity's variables that the tool names, or, by the names transaction, processId and activityId,
 * the tool's transaction and ids; OUT and INOUT parameters are written back after the call.
 */
public class ToolAgentManagerImpl {

    public void executeActivity(SharkTransaction t, WfActivityInternal activity)
            throws BaseException, ToolAgentGeneralException {
        new ToolRunner(this, t, activity).run();
    }

    /** Runs the tools of one activity, in their order. */
    public static class ToolRunner {

        protected final ToolAgentManagerImpl manager;
        protected final SharkTransaction transaction;
        protected final WfActivityInternal activity;
        protected final WorkflowProcess processDef;
        protected final Activity actDef;

        protected ToolRunner(ToolAgentManagerImpl manager, SharkTransaction t, WfActivityInternal activity)
                throws BaseException {
            this.manager = manager;
            this.transaction = t;
            this.activity = activity;
            this.processDef = SharkUtilities.getWorkflowProcess(activity.container(t).package_id(t),
                    activity.container(t).manager_version(t), activity.container(t).process_definition_id(t));
            this.actDef = SharkUtilities.getActivityDefinition(t, activity, processDef, activity.block_activity(t));
        }

        public void run() throws BaseException, ToolAgentGeneralException {
            List<Tool> tools = actDef.getActivityTypes().getImplementation().getImplementationTypes().getTools()
                    .toElements();
            for (Tool tool : tools) {
                try {
                    invokeApplication(tool);
                } catch (BaseException | ToolAgentGeneralException e) {
                    throw e;
                } catch (Throwable e) {
                    throw new ToolAgentGeneralException(e);
                }
            }
        }

        protected Optional<Object> invokeApplication(Tool tool) throws Throwable {
            Application application = processDef.getApplication(tool.getId());
            ExtendedAttribute agentAttribute = application == null ? null
                    : application.getExtendedAttributes().getFirstExtendedAttributeForName("ToolAgentClass");
            String agentClass = agentAttribute != null ? agentAttribute.getVValue()
                    : SharkEngineManager.getInstance().getProperty("DefaultToolAgent", null);
            if (agentClass == null || agentClass.isEmpty()) {
                throw new ApplicationNotDefined("No tool agent is set for application " + tool.getId());
            }
            AbstractToolAgent agent = (AbstractToolAgent) Class.forName(agentClass).getDeclaredConstructor().newInstance();
            agent.configure(SharkEngineManager.getInstance(), tool);

            Map<String, Object> context = activity.process_context(transaction);
            List<XMLElement> actuals = tool.child("ActualParameters").children("ActualParameter");
            List<Object> formals = application == null ? List.of() : application.getFormalParameters().toElements();
            AppParameter[] parameters = new AppParameter[actuals.size()];
            Map<String, Object> engineValues = Map.of("transaction", transaction,
                    "processId", activity.container(transaction).key(transaction), "activityId", activity.key(transaction));
            for (int i = 0; i < actuals.size(); i++) {
                String variable = actuals.get(i).toValue();
                parameters[i] = new AppParameter(variable,
                        context.containsKey(variable) ? context.get(variable) : engineValues.get(variable));
            }
            agent.invokeApplication(transaction, 0, tool.getId(), activity.container(transaction).key(transaction),
                    activity.key(transaction), parameters, 0);

            Map<String, Object> results = new HashMap<>();
            for (int i = 0; i < parameters.length && i < formals.size(); i++) {
                if (((FormalParameter) formals.get(i)).getMode().contains("OUT")) {
                    results.put(parameters[i].the_actual_name, parameters[i].the_value);
                }
            }
            if (!results.isEmpty()) {
                activity.set_process_context(transaction, results);
            }
            return Optional.ofNullable(agent.resolveInputParameters());
        }
    }
}
