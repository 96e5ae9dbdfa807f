/*
 * Converts Shark workflow activities into the application's ActivityEntity objects.
 * convertActivity reads the activity's process key, definition id, name, description, state and
 * timestamps through the Shark client and admin APIs within the caller's transaction. Through the
 * joins argument it can also load assignments and the owning process. The time helpers turn Shark
 * values into java.util.Date and rethrow engine errors as ServiceException. The process join is
 * served by the application's ProcessService rather than by Shark.
 */
package com.valdador.pwfl.shark;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;

/**
 * The Class SharkWrapperUtils.
 */
public class SharkWrapperUtils {

    /**
     * Konwertuje WfActivity na ActivityEntity.
     * @param act
     *            Activity.
     * @param st
     *            the st
     * @param joins
     *            the join tables that can be loaded. (assigments, process, processDefinition)
     * @return Obiekt ActivityEntity.
     */
    public static Activity convertActivity(final org.enhydra.shark.api.client.wfmodel.WfActivity act, final SharkTransaction st,
                                                String... joins) {
        try {
            // The owning process is needed first, because its key is the process id used by every
            // admin lookup below.
            final WfProcess proc = act.container(st);
            final String processId = proc.key(st);
            final String activityId = act.key(st);
            // The activity definition is resolved from the process and activity ids, and only its
            // id is copied into the entity.
            final org.enhydra.shark.xpdl.elements.Activity def = SharkFunctions.getActivityDefinition(st, processId, activityId);
            final String activityDefinitionId = def.getId();

            final String description = act.description(st);
            final String name = act.name(st);
            final ActivityState state = ActivityState.getState(act.state(st));
            final Date started = getActivityStartedTime(st, processId, activityId);
            final Date created = getActivityCreatedTime(st, processId, activityId);
            final Date last = getActivityLastStateTime(st, act);
            final String resourceId = getResourceId(st, processId, activityId);

            ActivityEntity ae = new ActivityEntity();  
            ae.setActivityDefinitionId(activityDefinitionId);
            ae.setActivityId(activityId);
            ae.setDescription(description);
            ae.setLastStateTime(last);
            ae.setCreatedTime(created);
            ae.setStartedTime(started);
            ae.setName(name);
            ae.setProcessId(processId);
            ae.setState(state);
            ae.setResourceId(resourceId);
            // The transaction must be an ExtendedSharkTransaction. Any other type fails the cast,
            // and that failure is caught below and rethrown as ServiceException.
            ae.setObjectId(SharkTransactionInternalUtils.getActivityObjectId(processId, activityId, (ExtendedSharkTransaction) st));
            
            // Only "assignments" and "process" trigger loading, and other values are ignored.
            // "processDefinition" takes effect only together with "process". For example,
            // {"process", "processDefinition"} loads the process with its definition, while
            // {"processDefinition"} alone loads nothing extra. A repeated join is loaded again,
            // and the later result replaces the earlier one.
            for (String join : joins) {
                if (join.equals("assignments")) {
                    ae.setAssignments(getActivityAssignmnets(act, st, processId, activityId, ae));
                } else if (join.equals("process")) {
                    // The whole joins array is searched here, so "processDefinition" may appear
                    // before or after "process".
                    List<String> joinList = Arrays.asList(joins);
                    String[] processJoins = {};
                    if (joinList.contains("processDefinition")) {
                        processJoins = new String[] { "processDefinition" }; 
                    }
                    ae.setProcess(getProcess(processId, processJoins));
                }
            }
 
            return ae;
        } catch (final Exception e) {
            // Every failure, including engine exceptions and errors from the helpers, reaches
            // callers as a single ServiceException type.
            throw new ServiceException(e);
        }
    }

    /**
     * Gets the activity last state time.
     *
     * @param st the st
     * @param act the act
     * @return the activity last state time
     */
    public static Date getActivityLastStateTime(final SharkTransaction st, org.enhydra.shark.api.client.wfmodel.WfActivity act) {
        try {
            // The engine's timestamp is reduced to milliseconds and wrapped in a new
            // java.util.Date.
            return new Date(act.last_state_time(st).getTime());
        } catch (final BaseException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Gets the activity created time.
     *
     * @param st the st
     * @param processId the process id
     * @param activityId the activity id
     * @return the activity created time
     */
    public static Date getActivityCreatedTime(final SharkTransaction st, String processId, String activityId) {
        try {
            // The admin interface returns a millisecond value, which becomes a Date. Engine errors
            // are converted to ServiceException.
            return new Date(Shark.getInstance().getAdminInterface().getAdminMisc().getActivityCreatedTime(st, processId, activityId));
        } catch (final BaseException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Gets the activity started time.
     *
     * @param st the st
     * @param processId the process id
     * @param activityId the activity id
     * @return the activity started time
     */
    public static Date getActivityStartedTime(final SharkTransaction st, String processId, String activityId) {
        try {
            return new Date(Shark.getInstance().getAdminInterface().getAdminMisc().getActivityStartedTime(st, processId, activityId));
        } catch (final BaseException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Gets the resource id.
     *
     * @param st the st
     * @param processId the process id
     * @param activityId the activity id
     * @return the resource id
     * @throws BaseException the base exception
     */
    private static String getResourceId(final SharkTransaction st, final String processId, final String activityId)
            throws BaseException {
        // Returns the username of the resource the admin API records for the activity. Its
        // BaseException is left for convertActivity to wrap.
        return Shark.getInstance().getAdminInterface().getAdminMisc().getActivityResourceUsername(st, processId, activityId);
    }

    
    /**
     * Builds one ActivityAssignment per engine assignment, each carrying the process id, the
     * activity id and the assignee's resource key as the user name.
     */
    private static Set<ActivityAssignment> getActivityAssignmnets(final org.enhydra.shark.api.client.wfmodel.WfActivity act, final SharkTransaction st,
            final String processId, final String activityId, ActivityEntity activityEntity) throws BaseException, NotConnected, ConnectFailed {

        final Set<ActivityAssignment> assignmentsSet = new HashSet<>();

        final WfAssignmentIterator iterator = act.get_iterator_assignment(st);
        // how_many is called again on every pass, and each get_next_object call advances the
        // engine iterator by one assignment.
        for (int i = 0; i < iterator.how_many(st); i++) {
            final WfAssignment assigment = iterator.get_next_object(st);
            final String sUserName = assigment.assignee(st).resource_key(st);
            final ActivityAssignment actAssignment = new ActivityAssignment();
            // Each assignment points back to the entity being built, so it refers to the same
            // ActivityEntity that will hold the set.
            actAssignment.setActivity(activityEntity);
            actAssignment.setActivityId(activityId);
            actAssignment.setProcessId(processId);
            actAssignment.setUserName(sUserName);
            assignmentsSet.add(actAssignment);
        }
        return assignmentsSet;
    }

    /**
     * Delegates to the application's ProcessService, passing the joins through, and casts the
     * returned process to ProcessEntity.
     */
    private static ProcessEntity getProcess(final String sProcessId, final String... joins) {
        ProcessService processService = ServiceFactory.getProcessService();
        return (ProcessEntity) processService.getProcess(sProcessId, joins);
    }

}
