package org.enhydra.shark.xpdl.elements;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.XMLCollectionElement;

/** Stand-in for the workflow engine: a parsed XPDL package, with the version it was loaded under. */
public class Package extends XMLCollectionElement {

    private String internalVersion = "1";
    private boolean readOnly;
    private final Map<String, String> externalPackageIds = new HashMap<>();
    private transient Map<String, WorkflowProcess> processCache;

    public Package() {
        super("Package");
    }

    public String getInternalVersion() {
        return internalVersion;
    }

    public void setInternalVersion(String internalVersion) {
        this.internalVersion = internalVersion;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** Indexes the processes by Id, so that getWorkflowProcess need not walk the list. */
    public void initCaches() {
        processCache = new HashMap<>();
        for (Object process : getWorkflowProcesses().toElements()) {
            processCache.put(((WorkflowProcess) process).getId(), (WorkflowProcess) process);
        }
    }

    public WorkflowProcesses getWorkflowProcesses() {
        return (WorkflowProcesses) child("WorkflowProcesses");
    }

    public WorkflowProcess getWorkflowProcess(String id) {
        if (processCache != null) {
            return processCache.get(id);
        }
        return (WorkflowProcess) getWorkflowProcesses().getCollectionElement(id);
    }

    public RedefinableHeader getRedefinableHeader() {
        return (RedefinableHeader) child("RedefinableHeader");
    }

    public DataFields getDataFields() {
        return (DataFields) child("DataFields");
    }

    public Participants getParticipants() {
        return (Participants) child("Participants");
    }

    public Participant getParticipant(String id) {
        return (Participant) getParticipants().getCollectionElement(id);
    }

    public Application getApplication(String id) {
        return (Application) ((Applications) child("Applications")).getCollectionElement(id);
    }

    public ExternalPackages getExternalPackages() {
        return (ExternalPackages) child("ExternalPackages");
    }

    public String getExternalPackageId(String href) {
        return externalPackageIds.get(href);
    }

    public void addExternalPackageMapping(String href, String packageId) {
        externalPackageIds.put(href, packageId);
    }
}
