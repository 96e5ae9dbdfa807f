package org.enhydra.shark.xpdl.elements;

import java.util.LinkedHashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLElement;

/** Stand-in for the workflow engine: an XPDL process definition; what it does not hold itself is looked up in its package. */
public class WorkflowProcess extends XMLCollectionElement {

    public WorkflowProcess() {
        super("WorkflowProcess");
    }

    public Package getPackage() {
        return (Package) getParent().getParent();
    }

    public Activities getActivities() {
        return (Activities) child("Activities");
    }

    /** An activity of the process or of one of its activity sets. */
    public Activity getActivity(String id) {
        Activity activity = (Activity) getActivities().getCollectionElement(id);
        for (XMLElement activitySet : child("ActivitySets").children("ActivitySet")) {
            if (activity == null) {
                activity = (Activity) ((Activities) activitySet.child("Activities")).getCollectionElement(id);
            }
        }
        return activity;
    }

    public DataFields getDataFields() {
        return (DataFields) child("DataFields");
    }

    public DataField getDataField(String id) {
        DataField dataField = getDataFields().getDataField(id);
        return dataField != null ? dataField : getPackage().getDataFields().getDataField(id);
    }

    public FormalParameter getFormalParameter(String id) {
        return (FormalParameter) getFormalParameters().getCollectionElement(id);
    }

    public FormalParameters getFormalParameters() {
        return (FormalParameters) child("FormalParameters");
    }

    public Participants getParticipants() {
        return (Participants) child("Participants");
    }

    public Participant getParticipant(String id) {
        Participant participant = (Participant) getParticipants().getCollectionElement(id);
        return participant != null ? participant : getPackage().getParticipant(id);
    }

    public Application getApplication(String id) {
        Application application = (Application) ((Applications) child("Applications")).getCollectionElement(id);
        return application != null ? application : getPackage().getApplication(id);
    }

    /** The package's data fields, then the process's data fields and formal parameters, by Id. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map getAllVariables() {
        Map<String, Object> variables = new LinkedHashMap<>();
        for (Object field : getPackage().getDataFields().toElements()) {
            variables.put(((DataField) field).getId(), field);
        }
        for (Object field : getDataFields().toElements()) {
            variables.put(((DataField) field).getId(), field);
        }
        for (Object parameter : getFormalParameters().toElements()) {
            variables.put(((FormalParameter) parameter).getId(), parameter);
        }
        return variables;
    }
}
