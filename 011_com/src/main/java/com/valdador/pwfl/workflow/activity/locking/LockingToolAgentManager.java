/*
 * Activities whose definition has an ACCEPT_SEQUENTIALLY extended attribute set to true run their
 * tools while holding a database row lock for their process and activity definition. All other
 * activities run their tools directly. Either way a PlusWorkflowToolRunner walks the activity's
 * tools in order. Tools between a start-loop marker and an end-loop marker are gathered into a
 * LoopContext and repeated while the start-loop tool reports a true condition. Every tool
 * invocation passes through a Glowroot trace entry, and tools are refused inside a shark
 * simulation.
 */
package com.valdador.pwfl.workflow.activity.locking;

import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.Throwing;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;

import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.ToolAgentManagerImpl;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.toolagent.ToolAgentGeneralException;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Tool;
import org.glowroot.agent.api.Instrumentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockingToolAgentManager extends ToolAgentManagerImpl {

    private static final Logger log = LoggerFactory.getLogger(LockingToolAgentManager.class);

    /**
     * Name of the extended attribute looked up on the activity definition. Only a value that
     * Boolean.parseBoolean reads as true enables locking.
     */
    public static final String ACCEPT_SEQUENTIALLY = "ACCEPT_SEQUENTIALLY";

    @Override
    @SneakyThrows
    public void executeActivity(SharkTransaction sharkTransaction, WfActivityInternal wfActivityInternal) {
        // A missing attribute counts as false, so the activity takes the unlocked path.
        boolean acceptSequentially = readExternalAttribute(ACCEPT_SEQUENTIALLY, sharkTransaction, wfActivityInternal);
        if (acceptSequentially) {
            // This check fires before any lock is taken, even for an activity with no tools. The
            // runner's own check applies only when tools exist.
            if (SimulationUtils.isInSimulation())
                throw new ToolAgentGeneralException(String.format("Tool execution inside shark simulation" +
                        " is currently not supported (currently on activity [%s]", wfActivityInternal.key(sharkTransaction)));
            ActivityLocking activityLocking = SpringContext.getBean(ActivityLocking.class);
            // The lock key is the process definition id plus the activity definition id, so every
            // instance of the same activity definition is serialized, not just one process
            // instance.
            ActivityLocking.ActivityLock lock = activityLocking.onActivityDefinition(
                    processDefinitionId(sharkTransaction, wfActivityInternal),
                    activityDefinitionId(sharkTransaction, wfActivityInternal)
            );
            // The tools run inside lockAndRun's new transaction, so the row lock is held for the
            // whole tool run.
            lock.lockAndRun(Throwing.throwing(() -> {
                executeActivityInternal(sharkTransaction, wfActivityInternal);
            }));
        } else {
            executeActivityInternal(sharkTransaction, wfActivityInternal);
        }
    }

    /**
     * A new runner is built per call, and run() executes it synchronously on the calling thread.
     */
    private void executeActivityInternal(SharkTransaction t, WfActivityInternal act)
            throws BaseException, ToolAgentGeneralException {
        ToolAgentManagerImpl.ToolRunner tr = new PlusWorkflowToolRunner(t, act);
        tr.run();
    }

    @SneakyThrows
    private boolean readExternalAttribute(String name, SharkTransaction sharkTransaction, WfActivityInternal activity) {
        // Resolves the XPDL activity definition from the package id, manager version and process
        // definition id of the activity's process, plus its block activity.
        Activity activityDefinition = SharkUtilities.getActivityDefinition(sharkTransaction, activity,
                SharkUtilities.getWorkflowProcess(
                        activity.container(sharkTransaction).package_id(sharkTransaction),
                        activity.container(sharkTransaction).manager_version(sharkTransaction),
                        activity.container(sharkTransaction).process_definition_id(sharkTransaction)
                ),
                activity.block_activity(sharkTransaction));
        ExtendedAttribute ea= activityDefinition.getExtendedAttributes().getFirstExtendedAttributeForName(name);
        // For example, "TRUE" gives true, while "yes" or an empty value gives false.
        return ea != null && Boolean.parseBoolean(ea.getVValue());
    }

    private String activityDefinitionId(SharkTransaction sharkTransaction, WfActivityInternal wfActivityInternal) throws BaseException {
        return wfActivityInternal.activity_definition_id(sharkTransaction);
    }

    private String processDefinitionId(SharkTransaction sharkTransaction, WfActivityInternal wfActivityInternal) throws BaseException {
        return wfActivityInternal.container(sharkTransaction).process_definition_id(sharkTransaction);
    }

    /**
     * Reads actDef, activity and transaction inherited from ToolRunner, which the super
     * constructor fills in.
     */
    private class PlusWorkflowToolRunner extends ToolAgentManagerImpl.ToolRunner {

        protected PlusWorkflowToolRunner(SharkTransaction t, WfActivityInternal wai) throws BaseException {
            super(LockingToolAgentManager.this, t, wai);
        }

        @Override
        @SneakyThrows
        public void run() throws BaseException, ToolAgentGeneralException {
            List<Tool> toolsArray = actDef.getActivityTypes().getImplementation()
                    .getImplementationTypes().getTools().toElements();
            if (SimulationUtils.isInSimulation() && !toolsArray.isEmpty()) {
                throw new ToolAgentGeneralException(String.format("Tool execution inside shark simulation" +
                        " is currently not supported (currently on activity [%s])", activity.key(transaction)));
            }
            // Only one loop context is open at a time, so loops do not nest.
            LoopContext currentLoop = null;
            for (Tool tool : toolsArray) {
                log.info("Activity {} - Executing tool [id={}]", activity, tool.getId());
                // The start-loop tool is not invoked here. It is evaluated repeatedly later,
                // inside handleEndLoop.
                if (LoopHandler.isStartLoopTool(tool)) {
                    // application marking beginning of the loop
                    currentLoop = new LoopContext(tool);
                } else if (LoopHandler.isEndLoopTool(tool)) {
                    // application marking end of loop
                    if (currentLoop == null) {
                        throw new ToolAgentGeneralException("Incorrect loop configuration. No matching start loop application.");
                    }
                    // The end-loop tool itself is never invoked; it only triggers running the
                    // collected loop.
                    handleEndLoop(currentLoop);
                    currentLoop = null;
                } else if (currentLoop != null) {
                    currentLoop.addTool(tool);
                } else {
                    invokeApplication(tool);
                }
            }
            if (currentLoop != null) {
                // A start loop tool without a matching end loop tool is a configuration error.
                throw new ToolAgentGeneralException("Incorrect loop configuration. No matching end loop application.");
            }

        }

        /**
         * Each pass first invokes the start-loop tool to get its parameters. An empty result means
         * the loop is inactive and the body runs once. Otherwise the body runs while the condition
         * is true. The counter is incremented after each body run, so the exception fires when it
         * reaches 10001, after 10001 body executions.
         */
        private void handleEndLoop(LoopContext loopContext) throws Throwable {
            int numberOfLoopIterations = 0;
            String loopName;
            while (true) {
                Optional<Object> inputParameters = invokeApplication(loopContext.getStartLoopTool());
                if (!inputParameters.isPresent()) {
                    log.info("Loop is inactive, invoking enclosing applications only once for activity {}", activity);
                    executeLoopTools(loopContext.getLoopTools());
                    return;
                }
                // The start-loop tool's result must be a Parameters. A missing condition value
                // fails when unboxed.
                Parameters resolvedInputParameters = (Parameters) inputParameters.get();
                boolean loopCondition = (boolean) resolvedInputParameters.get("whileLoopStartAppParamConditionId");
                loopName = (String) resolvedInputParameters.get("whileLoopStartAppParamLoopNameId");
                if (!loopCondition)
                    break;
                log.info("LOOP: {} | Activity ID: {} | ITERATION NO: {}", loopName, activity, numberOfLoopIterations);
                executeLoopTools(loopContext.getLoopTools());
                if (++numberOfLoopIterations > 10000) {
                    throw new ToolAgentGeneralException("Infinite loop detected!");
                }
            }
            // Reached only through the break, so loopName has been assigned.
            log.info("********* END LOOP: {} | Activity ID: {} *********", loopName, activity);

        }

        /**
         * Loop tools run in the order they appeared between the markers.
         */
        private void executeLoopTools(List<Tool> loopTools) throws Throwable {
            for (Tool loopTool : loopTools) {
                log.info("Executing tool in loop [id={}]", loopTool.getId());
                invokeApplication(loopTool);
            }
        }

        /**
         * The tool id is wrapped in a small object so the trace message template {{0.id}} can read
         * getId from the first argument.
         */
        @Override
        protected Optional<Object> invokeApplication(Tool tool) throws Throwable {
            GlowrootToolMetadata toolDto = new GlowrootToolMetadata(tool);
            return invokeApplicationWithTrace(toolDto, tool);
        }

        /**
         * Glowroot records a trace entry and timer around each call to this method, and the actual
         * work is delegated to the inherited implementation.
         */
        @Instrumentation.TraceEntry(message = "Invoking shark application [{{0.id}}]", timer = "Invoking shark application")
        private Optional<Object> invokeApplicationWithTrace(GlowrootToolMetadata toolMetadata, Tool tool) throws Throwable {
            return super.invokeApplication(tool);
        }

    }

    /**
     * Holds only the tool id, copied at construction, for use in Glowroot trace messages.
     */
    private static class GlowrootToolMetadata {

        private String id;

        public GlowrootToolMetadata(Tool tool) {
            this.id = tool.getId();
        }

        public String getId() {
            return id;
        }
    }
}
