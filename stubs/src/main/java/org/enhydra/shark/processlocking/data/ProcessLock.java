package org.enhydra.shark.processlocking.data;

/** Stand-in for the workflow engine: a lock held on a process by a node of the cluster. */
public class ProcessLock {

    private String processId;
    private String nodeId;

    public ProcessLock() {
    }

    public ProcessLock(String processId, String nodeId) {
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
