package org.enhydra.shark.processlocking.data;

/** Stand-in for the workflow engine: a node of the cluster waiting for the lock on a process. */
public class ProcessLockAwait {

    private String processId;
    private String nodeId;

    public ProcessLockAwait() {
    }

    public ProcessLockAwait(String processId, String nodeId) {
        this.processId = processId;
        this.nodeId = nodeId;
    }

    public String getProcessId() {
        return processId;
    }

    public String getNodeId() {
        return nodeId;
    }
}
