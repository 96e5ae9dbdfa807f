package org.enhydra.shark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.AlreadyRunning;
import org.enhydra.shark.api.client.wfmodel.CannotStart;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.enhydra.shark.api.internal.instancepersistence.ProcessPersistenceInterface;
import org.enhydra.shark.api.internal.processlocking.LockMaster;
import org.enhydra.shark.api.internal.working.ActivityCreationHook;
import org.enhydra.shark.api.internal.working.WfProcessInternal;
import org.enhydra.shark.instancepersistence.data.ProcessDO;
import org.enhydra.shark.xpdl.XMLElement;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for the workflow engine: a process instance in memory. Started, it starts the activities
 * that no transition leads to; each finished activity fires the transitions whose condition (a
 * JavaScript expression over the process variables) holds, the first one only after an XOR split,
 * and an AND join waits for all its incoming transitions. Route and block activities pass at once,
 * tool activities run their tools, subflow activities run their subprocess, and the others wait for
 * their users. The process completes when no activity is open.
 */
public class WfProcessImpl extends ProcessDO implements WfProcessInternal, ProcessPersistenceInterface {

    private final String packageId;
    private final String version;
    private final String processDefinitionId;
    private final WfRequester requester;
    private final String requesterUsername;
    private final long createdTime = System.currentTimeMillis();
    private long startedTime;
    private long lastStateTime = createdTime;
    private String state = "open.not_running.not_started";
    private final Map<String, Object> context = new LinkedHashMap<>();
    private final List<WfActivityWrapper> activities = new ArrayList<>();
    private final Map<String, List<String>> arrivedTransitions = new HashMap<>();

    @SuppressWarnings("unchecked")
    WfProcessImpl(WorkflowProcess definition, WfRequester requester, String requesterUsername) throws BaseException {
        super(objectId(), SharkEngineManager.getInstance().nextId(definition.getPackage().getId() + "_" + definition.getId()));
        this.packageId = definition.getPackage().getId();
        this.version = definition.getPackage().getInternalVersion();
        this.processDefinitionId = definition.getId();
        this.requester = requester;
        this.requesterUsername = requesterUsername;
        for (Map.Entry<String, Object> variable : ((Map<String, Object>) definition.getAllVariables()).entrySet()) {
            context.put(variable.getKey(), variable.getValue() instanceof DataField
                    ? SharkUtilities.getInitialValue((DataField) variable.getValue(), false) : null);
        }
        SharkEngineManager.getInstance().processes.put(getId(), this);
        InstanceTables.store(this);
    }

    /** Each change is written to the engine's instance tables. */
    @Override
    protected void touch() {
        super.touch();
        InstanceTables.store(this);
    }

    String packageId() {
        return packageId;
    }

    String packageVersion() {
        return version;
    }

    String processDefinitionId() {
        return processDefinitionId;
    }

    long lastStateTime() {
        return lastStateTime;
    }

    static com.lutris.appserver.server.sql.ObjectId objectId() throws BaseException {
        try {
            return DODS.getDatabaseManager().allocateObjectId();
        } catch (Exception e) {
            throw new BaseException(e);
        }
    }

    @Override
    public String getId() {
        try {
            return super.getId();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    WorkflowProcess definition() throws BaseException {
        return SharkUtilities.getWorkflowProcess(packageId, version, processDefinitionId);
    }

    Map<String, Object> context() {
        return context;
    }

    String currentState() {
        return state;
    }

    String requesterUsername() {
        return requesterUsername;
    }

    long createdTime() {
        return createdTime;
    }

    long startedTime() {
        return startedTime;
    }

    List<WfActivityWrapper> activities() {
        return activities;
    }

    WfActivityWrapper activity(String activityId) {
        for (WfActivityWrapper activity : activities) {
            if (activity.getActivityId().equals(activityId)) {
                return activity;
            }
        }
        return null;
    }

    private void setState(String newState) {
        state = newState;
        lastStateTime = System.currentTimeMillis();
        touch();
    }

    /** Locks the process for the transaction where the settings name a lock master. */
    void lock(SharkTransaction t) throws BaseException {
        LockMaster lockMaster = SharkEngineManager.getInstance().getLockMaster();
        try {
            if (lockMaster != null && t != null && !lockMaster.lock(t, getId(), null)) {
                throw new BaseException("Process " + getId() + " is locked");
            }
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException(e);
        }
    }

    @Override
    public String key() {
        return getId();
    }

    @Override
    public String key(SharkTransaction t) {
        return getId();
    }

    @Override
    public String name(SharkTransaction t) throws BaseException {
        return definition().getName();
    }

    @Override
    public String description(SharkTransaction t) throws BaseException {
        return definition().child("ProcessHeader").child("Description").toValue();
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
    public Map process_context() {
        return new LinkedHashMap<>(context);
    }

    @Override
    public Map process_context(SharkTransaction t) {
        return new LinkedHashMap<>(context);
    }

    @Override
    public void set_process_context(SharkTransaction t, Map newContext) throws BaseException {
        lock(t);
        context.putAll(newContext);
        touch();
    }

    @Override
    public synchronized void start(SharkTransaction t) throws BaseException, CannotStart, AlreadyRunning {
        if (!state.equals("open.not_running.not_started")) {
            throw new AlreadyRunning("Process " + getId() + " is " + state);
        }
        lock(t);
        startedTime = System.currentTimeMillis();
        setState("open.running");
        WorkflowProcess definition = definition();
        List<String> targets = new ArrayList<>();
        for (XMLElement transition : definition.child("Transitions").children("Transition")) {
            targets.add(transition.get("To"));
        }
        List<Activity> starts = new ArrayList<>();
        for (Object activity : definition.getActivities().toElements()) {
            if (!targets.contains(((Activity) activity).getId())) {
                starts.add((Activity) activity);
            }
        }
        if (starts.isEmpty()) {
            throw new CannotStart("Process definition " + processDefinitionId + " has no start activity");
        }
        startActivities(t, starts, Collections.nCopies(starts.size(), List.of()), null);
        finishIfDone(t);
    }

    /** Makes and activates an activity of the given definition; returns it. */
    synchronized WfActivityWrapper startActivity(SharkTransaction t, Activity definition, String blockActivityId,
            String username) throws BaseException {
        WfActivityWrapper activity = new WfActivityWrapper(this, definition.getId(), blockActivityId);
        activities.add(activity);
        touch();
        activity.activate(t, definition, username);
        return activity;
    }

    /**
     * Makes all the activities first, so that the process is not seen as done while the first ones run,
     * and hands each with the activities that it follows to the hook that the settings name.
     */
    private void startActivities(SharkTransaction t, List<Activity> definitions, List<List<String>> previous,
            String blockActivityId) throws BaseException {
        List<WfActivityWrapper> started = new ArrayList<>();
        for (Activity definition : definitions) {
            started.add(new WfActivityWrapper(this, definition.getId(), blockActivityId));
        }
        activities.addAll(started);
        touch();
        ActivityCreationHook hook = SharkEngineManager.getInstance().getActivityCreationHook();
        for (int i = 0; hook != null && i < started.size(); i++) {
            hook.activityCreated(t, getId(), started.get(i).getActivityId(), previous.get(i));
        }
        for (int i = 0; i < started.size(); i++) {
            started.get(i).activate(t, definitions.get(i), null);
        }
    }

    synchronized void activityFinished(SharkTransaction t, WfActivityWrapper finished) throws BaseException {
        follow(t, finished, null);
    }

    /**
     * Fires the transitions out of a finished activity (where an exception was raised, those of
     * that exception), then completes the process if nothing is open.
     */
    private void follow(SharkTransaction t, WfActivityWrapper finished, String exceptionName) throws BaseException {
        if (!state.startsWith("open")) {
            return;
        }
        WorkflowProcess definition = definition();
        Activity finishedDefinition = definition.getActivity(finished.getDefinitionId());
        boolean xorSplit = restriction(finishedDefinition, "Split").equals("XOR");
        List<XMLElement> fired = new ArrayList<>();
        XMLElement otherwise = null;
        for (XMLElement transition : definition.child("Transitions").children("Transition")) {
            if (!transition.get("From").equals(finished.getDefinitionId()) || (xorSplit && !fired.isEmpty())) {
                continue;
            }
            String type = transition.child("Condition").get("Type");
            String condition = transition.child("Condition").toValue();
            if (exceptionName != null) {
                if (type.equals("DEFAULTEXCEPTION") || (type.equals("EXCEPTION") && condition.equals(exceptionName))) {
                    fired.add(transition);
                }
            } else if (type.equals("OTHERWISE")) {
                otherwise = transition;
            } else if (!type.contains("EXCEPTION") && holds(condition)) {
                fired.add(transition);
            }
        }
        if (fired.isEmpty() && otherwise != null) {
            fired.add(otherwise);
        }
        List<Activity> targets = new ArrayList<>();
        List<List<String>> previous = new ArrayList<>();
        for (XMLElement transition : fired) {
            Activity target = definition.getActivity(transition.get("To"));
            List<String> arrived = List.of(finished.getActivityId());
            if (restriction(target, "Join").equals("AND")) {
                arrived = arrivedTransitions.computeIfAbsent(target.getId(), id -> new ArrayList<>());
                arrived.add(finished.getActivityId());
                if (arrived.size() < incoming(definition, target.getId())) {
                    continue;
                }
                arrivedTransitions.remove(target.getId());
            }
            targets.add(target);
            previous.add(arrived);
        }
        startActivities(t, targets, previous, finished.block_activity(t));
        finishIfDone(t);
    }

    private void finishIfDone(SharkTransaction t) throws BaseException {
        for (WfActivityWrapper activity : activities) {
            if (activity.state().startsWith("open")) {
                return;
            }
        }
        if (state.equals("open.running")) {
            setState("closed.completed");
            if (requester instanceof WfActivityWrapper) {
                ((WfActivityWrapper) requester).subflowFinished(t, this);
            }
        }
    }

    private static String restriction(Activity activity, String kind) {
        for (XMLElement restriction : activity.child("TransitionRestrictions").children("TransitionRestriction")) {
            if (restriction.has(kind)) {
                return restriction.child(kind).get("Type");
            }
        }
        return "";
    }

    private static int incoming(WorkflowProcess definition, String activityId) {
        int count = 0;
        for (XMLElement transition : definition.child("Transitions").children("Transition")) {
            if (transition.get("To").equals(activityId)) {
                count++;
            }
        }
        return count;
    }

    /** Evaluates a transition condition with the process variables in scope; an empty one holds. */
    boolean holds(String condition) {
        if (condition.trim().isEmpty()) {
            return true;
        }
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            for (Map.Entry<String, Object> variable : context.entrySet()) {
                ScriptableObject.putProperty(scope, variable.getKey(), Context.javaToJS(variable.getValue(), scope));
            }
            return Context.toBoolean(cx.evaluateString(scope, condition, "condition", 1, null));
        } finally {
            Context.exit();
        }
    }

    @Override
    public synchronized void abort() throws BaseException {
        for (WfActivityWrapper activity : activities) {
            if (activity.state().startsWith("open")) {
                activity.abort(null);
            }
        }
        setState("closed.aborted");
    }

    @Override
    public WfRequester requester(SharkTransaction t) {
        return requester;
    }

    @Override
    public WfProcessMgr manager() {
        return manager(null);
    }

    @Override
    public WfProcessMgr manager(SharkTransaction t) {
        String name = packageId + "#" + version + "#" + processDefinitionId;
        return new WfProcessMgr() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public String name(SharkTransaction t) {
                return name;
            }
        };
    }

    @Override
    public WfActivityIterator get_activities_in_state(SharkTransaction t, String activityState) {
        List<WfActivityWrapper> found = new ArrayList<>();
        for (WfActivityWrapper activity : activities) {
            if (activity.state().startsWith(activityState)) {
                found.add(activity);
            }
        }
        return new WfActivityWrapper.Iterator(found);
    }

    @Override
    public WfActivityIterator get_iterator_step(SharkTransaction t) {
        return new WfActivityWrapper.Iterator(new ArrayList<>(activities));
    }

    @Override
    public String package_id(SharkTransaction t) {
        return packageId;
    }

    @Override
    public String manager_version(SharkTransaction t) {
        return version;
    }

    @Override
    public String process_definition_id(SharkTransaction t) {
        return processDefinitionId;
    }

    /**
     * Aborts each open activity whose Deadline (a DeadlineCondition of milliseconds from its
     * creation) has passed, and follows the transitions of the deadline's ExceptionName.
     */
    @Override
    public synchronized void checkDeadlines(SharkTransaction t) throws BaseException {
        WorkflowProcess definition = definition();
        for (WfActivityWrapper activity : new ArrayList<>(activities)) {
            if (!activity.state().startsWith("open")) {
                continue;
            }
            for (XMLElement deadline : definition.getActivity(activity.getDefinitionId()).children("Deadline")) {
                String condition = deadline.child("DeadlineCondition").toValue().trim();
                // XPDL gives DeadlineCondition as an expression, and a SYNCHR deadline aborts its
                // activity while an ASYNCHR one leaves it running; here only a string of digits
                // counts, read as milliseconds after creation, any other condition never expires,
                // and each expired deadline aborts the activity whatever its Execution.
                if (activity.state().startsWith("open") && condition.matches("\\d+")
                        && System.currentTimeMillis() > activity.createdTime() + Long.parseLong(condition)) {
                    activity.abort(t);
                    follow(t, activity, deadline.child("ExceptionName").toValue());
                }
            }
        }
        finishIfDone(t);
    }
}
