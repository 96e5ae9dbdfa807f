package org.enhydra.shark.toolagent;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.api.internal.toolagent.ApplicationBusy;
import org.enhydra.shark.api.internal.toolagent.ApplicationNotDefined;
import org.enhydra.shark.api.internal.toolagent.ApplicationNotStarted;
import org.enhydra.shark.api.internal.toolagent.ToolAgentGeneralException;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.xpdl.elements.Tool;

/**
 * Stand-in for the workflow engine: the base of a tool agent, which runs the application that a
 * tool of an activity names. The engine hands it the tool and its settings before each call.
 */
public abstract class AbstractToolAgent {

    protected CallbackUtilities cus;
    protected Tool appTool;
    protected String appName;
    protected AppParameter[] parameters;
    protected long status;

    public void configure(CallbackUtilities cus, Tool tool) {
        this.cus = cus;
        this.appTool = tool;
    }

    /** Keeps what the call names; a subclass runs the application after calling this. */
    public void invokeApplication(SharkTransaction t, long handle, String applicationName, String processId,
            String assId, AppParameter[] parameters, Integer appMode)
            throws ApplicationNotStarted, ApplicationNotDefined, ApplicationBusy, ToolAgentGeneralException {
        if (appTool == null) {
            throw new ApplicationNotDefined("No tool was given for application " + applicationName);
        }
        this.appName = applicationName;
        this.parameters = parameters;
    }

    /** The input parameters of the last call, as the agent resolved them. */
    public Object resolveInputParameters() {
        return parameters;
    }
}
