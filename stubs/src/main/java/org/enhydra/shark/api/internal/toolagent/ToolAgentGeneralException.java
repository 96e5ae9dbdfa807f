package org.enhydra.shark.api.internal.toolagent;

/** Stand-in for the workflow engine: ToolAgentGeneralException. */
public class ToolAgentGeneralException extends Exception {

    public ToolAgentGeneralException() {
    }

    public ToolAgentGeneralException(String message) {
        super(message);
    }

    public ToolAgentGeneralException(Throwable cause) {
        super(cause);
    }

    public ToolAgentGeneralException(String message, Throwable cause) {
        super(message, cause);
    }
}
