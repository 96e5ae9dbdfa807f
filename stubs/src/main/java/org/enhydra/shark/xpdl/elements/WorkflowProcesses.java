package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;

/** Stand-in for the workflow engine: the processes of an XPDL package. */
public class WorkflowProcesses extends XMLCollection {

    public WorkflowProcesses() {
        super("WorkflowProcesses");
    }

    public WorkflowProcess getWorkflowProcess(String id) {
        return (WorkflowProcess) getCollectionElement(id);
    }
}
