package org.enhydra.shark;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.AlreadyRunning;
import org.enhydra.shark.api.client.wfmodel.CannotStart;
import org.enhydra.shark.api.client.wfmodel.TransitionNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.enhydra.shark.api.internal.assignment.AssignmentManager;
import org.enhydra.shark.api.internal.assignment.PerformerData;
import org.enhydra.shark.api.internal.toolagent.ToolAgentGeneralException;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfProcessInternal;
import org.enhydra.shark.instancepersistence.data.ActivityDO;
import org.enhydra.shark.xpdl.XMLElement;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Stand-in for the workflow engine: an activity instance in memory. It works on a copy of the
 * process variables; what it changes is written back to the process when it completes, only the
 * variables that its form updates where its definition names those of a form. As the
 * requester of a subprocess it completes when the subprocess does.
 */
public class WfActivityWrapper extends ActivityDO implements WfActivityInternal, WfRequester {

    private final WfProcessImpl process;
    private final String definitionId;
    private final String blockActivityId;
    private final long createdTime = System.currentTimeMillis();
    private long startedTime;
    private long lastStateTime = createdTime;
    private String state = "open.not_running.not_started";
    private final Map<String, Object> context;
    private final Set<String> changed = new HashSet<>();
    private final List<WfAssignmentImpl> assignments = new ArrayList<>();
    private final List<WfProcess> performers = new ArrayList<>();
    private String resourceId;

    WfActivityWrapper(WfProcessImpl process, String definitionId, String blockActivityId) throws BaseException {
        super(WfProcessImpl.objectId(), SharkEngineManager.getInstance().nextId(process.getId() + "_" + definitionId), process.getId());
        this.process = process;
        this.definitionId = definitionId;
        this.blockActivityId = blockActivityId;
        this.context = new LinkedHashMap<>(process.context());
        InstanceTables.store(this);
    }

    /** Each change is written to the engine's instance tables. */
    @Override
    protected void touch() {
        super.touch();
        InstanceTables.store(this);
    }

    long lastStateTime() {
        return lastStateTime;
    }

    WfProcessImpl process() {
        return process;
    }

    String getActivityId() {
        try {
            return getId();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String getDefinitionId() {
        return definitionId;
    }

    long createdTime() {
        return createdTime;
    }

    long startedTime() {
        return startedTime;
    }

    Map<String, Object> context() {
        return context;
    }

    List<WfAssignmentImpl> assignments() {
        return assignments;
    }

    /** The user who accepted the activity, its performer: kept once it is completed. */
    String resourceId() {
        return resourceId;
    }

    void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    private void setState(String newState) {
        if (newState.equals("open.running") && startedTime == 0) {
            startedTime = System.currentTimeMillis();
        }
        state = newState;
        lastStateTime = System.currentTimeMillis();
        touch();
    }

    /** Starts the work of a new activity, by its kind (route 0, manual 1, tool 2, subflow 3, block 4). */
    void activate(SharkTransaction t, Activity definition, String username) throws BaseException {
        switch (definition.getActivityType()) {
            case 1:
                for (String user : assignees(t, definition, username)) {
                    SharkEngineManager.getInstance().createAssignment(t, this,
                            SharkEngineManager.getInstance().createResource(t, user));
                }
                break;
            case 2:
                setState("open.running");
                try {
                    SharkEngineManager.getInstance().getToolAgentManager().executeActivity(t, this);
                } catch (ToolAgentGeneralException e) {
                    throw new BaseException(e);
                }
                complete(t);
                break;
            case 3:
                setState("open.running");
                startSubflow(t, definition);
                break;
            default:
                complete(t);
        }
    }

    /** The users of a manual activity: the user given, else as the assignment manager chooses for its performer, else its performer's members, else the process requester. */
    private List<String> assignees(SharkTransaction t, Activity definition, String username) throws BaseException {
        List<String> users = new ArrayList<>();
        AssignmentManager manager = SharkEngineManager.getInstance().getAssignmentManager();
        String performer = definition.getPerformer();
        if (username != null) {
            users.add(username);
        } else if (manager != null && performer != null && !performer.isEmpty()) {
            PerformerData participant = new PerformerData();
            participant.pkgId = process.package_id(t);
            participant.participantIdOrExpression = performer;
            try {
                for (Object user : manager.getAssignments(t, "", process.getId(), getActivityId(), null, null,
                        process.requesterUsername(), participant, null)) {
                    users.add(String.valueOf(user));
                }
            } catch (Exception e) {
                throw new BaseException(e);
            }
        } else {
            SharkAdmin admin = SharkAdmin.getInstance();
            if (admin.doesGroupExist(performer)) {
                users.addAll(List.of(admin.getAllUsers(performer)));
            } else if (admin.doesUserExist(performer)) {
                users.add(performer);
            }
        }
        if (users.isEmpty() && process.requesterUsername() != null) {
            users.add(process.requesterUsername());
        }
        return users;
    }

    private void startSubflow(SharkTransaction t, Activity definition) throws BaseException {
        XMLElement subFlow = definition.getActivityTypes().getImplementation().getImplementationTypes().getSubFlow();
        WorkflowProcess subDefinition = process.definition().getPackage().getWorkflowProcess(subFlow.get("Id"));
        if (subDefinition == null) {
            throw new BaseException("No subprocess " + subFlow.get("Id"));
        }
        WfProcessImpl subprocess = new WfProcessImpl(subDefinition, this, process.requesterUsername());
        performers.add(subprocess);
        List<XMLElement> actuals = subFlow.child("ActualParameters").children("ActualParameter");
        List<Object> formals = subDefinition.getFormalParameters().toElements();
        for (int i = 0; i < actuals.size() && i < formals.size(); i++) {
            subprocess.context().put(((FormalParameter) formals.get(i)).getId(), context.get(actuals.get(i).toValue()));
        }
        try {
            subprocess.start(t);
        } catch (CannotStart | AlreadyRunning e) {
            throw new BaseException(e);
        }
    }

    /** Takes back the OUT parameters of a finished subprocess, then completes. */
    void subflowFinished(SharkTransaction t, WfProcessImpl subprocess) throws BaseException {
        Activity definition = process.definition().getActivity(definitionId);
        XMLElement subFlow = definition.getActivityTypes().getImplementation().getImplementationTypes().getSubFlow();
        List<XMLElement> actuals = subFlow.child("ActualParameters").children("ActualParameter");
        List<Object> formals = subprocess.definition().getFormalParameters().toElements();
        for (int i = 0; i < actuals.size() && i < formals.size(); i++) {
            FormalParameter formal = (FormalParameter) formals.get(i);
            if (formal.getMode().contains("OUT")) {
                context.put(actuals.get(i).toValue(), subprocess.context().get(formal.getId()));
                changed.add(actuals.get(i).toValue());
            }
        }
        complete(t);
    }

    WfAssignmentImpl addAssignment(WfResourceImpl resource) {
        WfAssignmentImpl assignment = new WfAssignmentImpl(this, resource);
        assignments.add(assignment);
        touch();
        return assignment;
    }

    WfAssignmentImpl assignment(String username) throws BaseException {
        for (WfAssignmentImpl assignment : assignments) {
            if (assignment.username().equals(username)) {
                return assignment;
            }
        }
        throw new BaseException("No assignment of activity " + getActivityId() + " to " + username);
    }

    @Override
    public String key() {
        return getActivityId();
    }

    @Override
    public String key(SharkTransaction t) {
        return getActivityId();
    }

    @Override
    public String name() throws BaseException {
        return process.definition().getActivity(definitionId).getName();
    }

    @Override
    public String name(SharkTransaction t) throws BaseException {
        return name();
    }

    @Override
    public String description(SharkTransaction t) throws BaseException {
        return process.definition().getActivity(definitionId).child("Description").toValue();
    }

    @Override
    public String state() {
        return state;
    }

    @Override
    public String state(SharkTransaction t) {
        return state;
    }

    @Override
    public UtcT last_state_time(SharkTransaction t) {
        return new UtcT(lastStateTime);
    }

    @Override
    public WfProcessInternal container() {
        return process;
    }

    @Override
    public WfProcessInternal container(SharkTransaction t) {
        return process;
    }

    @Override
    public Map process_context() {
        return new LinkedHashMap<>(context);
    }

    @Override
    public Map process_context(SharkTransaction t) {
        return new LinkedHashMap<>(context);
    }

    @Override
    public void set_process_context(SharkTransaction t, Map newContext) throws BaseException {
        process.lock(t);
        context.putAll(newContext);
        changed.addAll(newContext.keySet());
        touch();
    }

    @Override
    public void set_result(SharkTransaction t, Map result) throws BaseException {
        set_process_context(t, result);
    }

    /** Moves between open.not_running.not_started, open.not_running.suspended and open.running, or closes. */
    @Override
    public void change_state(SharkTransaction t, String newState) throws BaseException, TransitionNotAllowed {
        if (!state.startsWith("open")) {
            throw new TransitionNotAllowed("Activity " + getActivityId() + " is " + state);
        }
        // Any closed state other than closed.completed, closed.terminated included, ends here as
        // closed.aborted, whereas the OMG workflow state model keeps terminated and aborted apart.
        if (newState.equals("closed.completed")) {
            complete(t);
        } else if (newState.startsWith("closed")) {
            abort(t);
        } else if (newState.startsWith("open")) {
            setState(newState);
        } else {
            throw new TransitionNotAllowed("No state " + newState);
        }
    }

    @Override
    public void complete(SharkTransaction t) throws BaseException {
        if (!state.startsWith("open")) {
            throw new BaseException("Activity " + getActivityId() + " is " + state);
        }
        process.lock(t);
        Set<String> updatable = updatableVariables();
        for (String variable : changed) {
            if (updatable == null || updatable.contains(variable)) {
                process.context().put(variable, context.get(variable));
            }
        }
        setState("closed.completed");
        InstanceTables.storeData(this);
        process.activityFinished(t, this);
    }

    /**
     * The variables that the activity's form lets its performer update (its VariableToProcess_UPDATE and
     * VARIABLE_SET attributes, a variable a line); null where it names no form variable, and all that were set go back.
     */
    private Set<String> updatableVariables() throws BaseException {
        Set<String> updatable = null;
        for (Object element : process.definition().getActivity(definitionId).getExtendedAttributes().toElements()) {
            String name = ((ExtendedAttribute) element).getName();
            if (name.startsWith("VariableToProcess_") || name.startsWith("VARIABLE_SET")) {
                updatable = updatable == null ? new HashSet<>() : updatable;
                if (name.equals("VariableToProcess_UPDATE") || name.equals("VARIABLE_SET")) {
                    updatable.addAll(List.of(((ExtendedAttribute) element).getVValue().split("\\r?\\n")));
                }
            }
        }
        return updatable;
    }

    @Override
    public void abort(SharkTransaction t) throws BaseException {
        for (WfProcess performer : performers) {
            if (performer.state().startsWith("open")) {
                performer.abort();
            }
        }
        setState("closed.aborted");
    }

    @Override
    public WfAssignmentIterator get_iterator_assignment(SharkTransaction t) {
        return new WfAssignmentImpl.Iterator(new ArrayList<>(assignments));
    }

    @Override
    public WfAssignment[] get_sequence_assignment(SharkTransaction t, int maxNumber) {
        return sequence(assignments, maxNumber).toArray(new WfAssignment[0]);
    }

    @Override
    public WfProcess[] get_sequence_performer(SharkTransaction t, int maxNumber) {
        return sequence(performers, maxNumber).toArray(new WfProcess[0]);
    }

    /** The first maxNumber elements; all of them where maxNumber is 0. */
    static <T> List<T> sequence(List<T> all, int maxNumber) {
        return maxNumber <= 0 || maxNumber >= all.size() ? new ArrayList<>(all) : new ArrayList<>(all.subList(0, maxNumber));
    }

    @Override
    public String activity_definition_id(SharkTransaction t) {
        return definitionId;
    }

    @Override
    public String block_activity(SharkTransaction t) {
        return blockActivityId;
    }

    /** Walks a list of activities. */
    static class Iterator implements WfActivityIterator {

        private final List<WfActivityWrapper> activities;
        private int next;

        Iterator(List<WfActivityWrapper> activities) {
            this.activities = activities;
        }

        @Override
        public int how_many() {
            return activities.size();
        }

        @Override
        public int how_many(SharkTransaction t) {
            return activities.size();
        }

        @Override
        public WfActivity get_next_object(SharkTransaction t) throws BaseException {
            if (next >= activities.size()) {
                throw new BaseException("No more activities");
            }
            return activities.get(next++);
        }

        @Override
        public WfActivity[] get_next_n_sequence(SharkTransaction t, int maxNumber) {
            List<WfActivityWrapper> rest = sequence(activities.subList(next, activities.size()), maxNumber);
            next += rest.size();
            return rest.toArray(new WfActivity[0]);
        }
    }
}
