/*
 * Moves a user's workflow activity assignments in the Shark engine to other users or to group
 * members, and answers queries about current assignments. Every public transfer overload ends in
 * transferToUsersAndReturnAssignments or transferActivityToUsers. These open a Shark transaction,
 * gather the assignments and each target's substitutes, and pass every assignment to the private
 * transfer method. That method lifts a suspension and resets the activity to not started. It then
 * creates assignments for targets and substitutes, saves a DelegatedActivity per hand-over,
 * restores the suspension, removes the old user's assignment and fires AssignmentHook. The query
 * methods build native SQL over assignmentstable joined to processes, process definitions and
 * activities.
 */
package com.valdador.pwfl.workflow.assignment.internal;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.assignment.AssignmentHook;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.TransferType;
import com.valdador.pwfl.workflow.assignment.UserAssignmentDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.working.ObjectFactory;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method runs in a Spring transaction. The transfer methods also run their work
 * through a SharkTransactionTemplate. assignActivityToUser and isAssignedToUser instead take the
 * Shark transaction already bound by SharkTransactional.
 */
@Service
@Provides(AssignmentService.class)
public class AssignmentServiceImpl implements AssignmentService {

    private static final Logger log = LoggerFactory.getLogger(AssignmentServiceImpl.class);
    /**
     * State code compared with the assignment's stored state in transfer. A match means the
     * activity is already not started, so no state change is requested and the preloaded
     * assignment lists serve the duplicate check.
     */
    private static final Long ACTIVITY_NOT_STARTED_STATUS_NUMBER = 1000003L;

    @Autowired
    private QueryExecutor qu;
    @Autowired
    private UserFinder userFinder;
    @Autowired
    private ActivityService as;
    @Autowired
    private SubstitutionService ss;
    @Autowired
    private SharkTransactionManager sharkTransactionManager;
    @Autowired
    private HookRegistry hookRegistry;
    /**
     * Read once when the bean is constructed, so the Shark engine manager must already be set up
     * then; used to create resources and assignments.
     */
    private ObjectFactory sharkObjectFactory = SharkEngineManager.getInstance().getObjectFactory();

    /**
     * Null definition ids disable both query filters, so every assignment the old user holds is
     * transferred.
     */
    @Transactional
    public void transferAllToUser(String oldUser, String newUser) {
        transferToUser(null, null, oldUser, newUser);
    }

    @Transactional
    public List<Map<String, Object>> transferAllToUsersAndReturnAssignments(String oldUser, String newUser) {
        return transferToUsersAndReturnAssignemnts(null, null, oldUser, Arrays.asList(newUser));
    }

    /**
     * With the assignments map given, the old user's list comes from that map instead of the
     * database query.
     */
    @Override
    @Transactional
    public List<Map<String, Object>> transferAllToUsersAndReturnAssignments(String oldUser, String newUser, Map<String, List<UserAssignmentDto>> assignments) {
        return transferToUsersAndReturnAssignments(null, null, oldUser, Arrays.asList(newUser), assignments,
                false, false);
    }

    @Transactional
    public void transferAllToUsers(String oldUser, List<String> newUsers) {
        transferToUsers(null, null, oldUser, newUsers);
    }

    @Transactional
    public void transferAllToGroup(String oldUser, String newGroup) throws GroupNotFoundException {
        transferAllToGroups(oldUser, Arrays.asList(newGroup));
    }

    /**
     * Null definition ids widen the transfer to every assignment; the group names are expanded to
     * member user names in the overload it reaches.
     */
    @Transactional
    public void transferAllToGroups(String oldUser, List<String> newGroups) throws GroupNotFoundException {
        transferToGroups(null, null, oldUser, newGroups);
    }

    @Transactional
    public void transferToGroup(String processDefId, String activityDefId, String oldUser, String newGroup) {
        transferToGroups(processDefId, activityDefId, oldUser, Arrays.asList(newGroup));
    }

    @Transactional
    public void transferToGroups(String processDefId, String activityDefId, String oldUser, List<String> newGroups) {
        transferToGroups(processDefId, activityDefId, oldUser, newGroups, false, false);
    }

    /**
     * Group members become individual targets. The old user is removed from the member list
     * because transfer keeps the old user's assignment whenever that user is still among the
     * targets.
     */
    @Transactional
    public void transferToGroups(String processDefId, String activityDefId, String oldUser, List<String> newGroups, boolean skipSubstitutions, boolean skipNotifications) {
        List<String> users = userFinder.findUserNamesByGroups(newGroups);
        users.remove(oldUser);
        transferToUsersAndReturnAssignments(processDefId, activityDefId, oldUser, users, null, skipSubstitutions, skipNotifications);
    }

    @Transactional
    public void transferToUser(String processDefId, String activityDefId, String oldUser, String newUser) {
        transferToUsers(processDefId, activityDefId, oldUser, Arrays.asList(newUser));
    }

    @Transactional
    public void transferToUsers(String processDefId, String activityDefId, String oldUser, List<String> newUsers) {
        transferToUsersAndReturnAssignemnts(processDefId, activityDefId, oldUser, newUsers);
    }

    @Transactional
    public List<Map<String, Object>> transferToUsersAndReturnAssignemnts(String processDefId, String activityDefId, String oldUser, List<String> newUsers) {
        return transferToUsersAndReturnAssignments(processDefId, activityDefId, oldUser, newUsers, null, false, false);
    }

    @Override
    @Transactional
    public List<Map<String, Object>> transferToUsersAndReturnAssignments(String processDefId, String activityDefId,
                                                                         String oldUser, List<String> newUsers,
                                                                         Map<String, List<UserAssignmentDto>> allAssignments,
                                                                         boolean skipSubstitutions, boolean skipNotifications) {
        // Every exception, including ones the engine throws inside the callback, is wrapped into a
        // ServiceException, so callers see a single exception type.
        try {
            SharkTransactionTemplate tx = new SharkTransactionTemplate();
            List<Map<String, Object>> assignments = tx.execute(new SharkTransactionCallback<List<Map<String, Object>>>() {
                @Override
                public List<Map<String, Object>> doInSharkTransaction(SharkTransaction st, TransactionStatus status)
                        throws Exception {

                    // A null map means a database query; otherwise the old user's entry in the map
                    // is filtered in memory.
                    List<UserAssignmentDto> assignments = getAssignmentsForUser(allAssignments, processDefId, activityDefId, oldUser);
                    log.debug("Number of all assignments to transfer from userName " + oldUser + ": " + assignments.size());
                    // Each distinct target is tagged DEACTIVATION; distinct() is needed because
                    // Collectors.toMap throws on a repeated key. Unlike transferActivityToUsers,
                    // substitutes are not merged into this map but handled per target inside
                    // transfer.
                    Map<String, TransferType> usersToAssign = newUsers.stream()
                            .distinct()
                            .collect(Collectors.toMap(Function.identity(), v -> TransferType.DEACTIVATION));
                    // Substitutes are looked up once per target and reused for every assignment in
                    // the loop below, filtered by the same processDefId, which is null for the
                    // transfer-all overloads.
                    Map<String, List<User>> substituteUsersAllUsers = new HashMap<>();
                    for (String userName : usersToAssign.keySet()) {
                        substituteUsersAllUsers.put(userName, ss.getSubstituteUsersForProcessType(userName, processDefId));
                    }
                    for (UserAssignmentDto assignment : assignments) {
                        log.debug(" Transferring activities from userName " + oldUser);
                        AssignmentTransferProperties assignmentTransferProperties = new AssignmentTransferProperties(oldUser,
                                usersToAssign, assignment, skipSubstitutions, skipNotifications);

                        transfer(st, assignmentTransferProperties, substituteUsersAllUsers, allAssignments);
                    }
                    // The returned list holds every assignment that was loaded, including ones
                    // transfer left in place after a refused state change.
                    return UserAssignmentDto.convertToMap(assignments);
                }
            });
            return assignments;
        } catch (Exception e) {
            throw new ServiceException("Nie udało się przepisać zadań", e);
        }

    }

    /**
     * Example: processDefId "P" with a blank activityDefId keeps every assignment of definition P.
     * Both blank keep the whole list, and a blank processDefId ignores activityDefId as well. A
     * user missing from the map yields an empty list, so nothing is transferred.
     */
    private List<UserAssignmentDto> getAssignmentsForUser(Map<String, List<UserAssignmentDto>> allAssignments,
                                                          String processDefId, String activityDefId, String oldUser) {
        if (allAssignments == null)
            return UserAssignmentDto.convertToDto(getAssignments(processDefId, activityDefId, oldUser));
        List<UserAssignmentDto> list = allAssignments.get(oldUser);
        if (list == null)
            return new ArrayList<>();
        // blank definition ids mean no filtering, as in the database query
        return list.stream()
                .filter(a -> StringUtils.isBlank(processDefId)
                        || (a.getProcessDefId().equals(processDefId)
                        && (StringUtils.isBlank(activityDefId) || a.getActivityDefId().equals(activityDefId))))
                .collect(Collectors.toList());
    }

    /**
     * Builds the target map for a single-activity transfer: each distinct name gets the caller's
     * transfer type, then substitutes are added.
     */
    private Map<String, TransferType> getUsersToAssign(String oldUser, List<String> newUsers,
                                                       TransferType transferType, String processDefId) {
        Map<String, TransferType> usersToAssign = newUsers.stream()
                .distinct()
                .collect(Collectors.toMap(Function.identity(), v -> transferType));
        return applySubstitutions(oldUser, usersToAssign, processDefId);
    }

    /**
     * Substitutes of every target are collected as SUBSTITUTION first and the targets are put
     * last, so a name that is both a target and a substitute keeps its target type. Example:
     * targets {A, B} with type T, where A's substitutes are {B, C}, give A→T, B→T, C→SUBSTITUTION.
     */
    private Map<String, TransferType> applySubstitutions(String oldUser, Map<String, TransferType> newUsers,
                                                         String processDefId) {
        Map<String, TransferType> users = new HashMap<>();
        newUsers.keySet().forEach(userName -> {
            // A substitute list that names the same user twice makes Collectors.toMap throw
            // IllegalStateException.
            Map<String, TransferType> substitutes = ss.getSubstituteUsersForProcessType(userName,
                    processDefId).stream()
                    .collect(Collectors.toMap(User::getUserName, v -> TransferType.SUBSTITUTION));
            log.debug("Użytkownik {} posiada zastępcców {}, do których również będzie przepisane zadanie",
                    oldUser, String.join(",", substitutes.keySet()));
            users.putAll(substitutes);
        });

        users.putAll(newUsers);
        return users;
    }


    /**
     * Unlike the bulk path, the target map already contains substitutes. Their own substitutes are
     * therefore also looked up in the loop below and handled by transfer.
     */
    @Transactional
    public void transferActivityToUsers(String processDefId, String processId, String activityId, String oldUser, List<String> newUsers, TransferType transferType) {
        try {
            SharkTransactionTemplate tx = new SharkTransactionTemplate();
            tx.execute(new SharkTransactionCallbackWithoutResult() {
                public void doInSharkTransactionWithoutResult(SharkTransaction st, TransactionStatus status)
                        throws Exception {
                    Map<String, TransferType> usersToAssign = getUsersToAssign(oldUser, newUsers, transferType, processDefId);
                    // No state is set on this DTO. With a null state, transfer asks
                    // ActivityService whether the activity is suspended and checks existing
                    // assignments in the engine.
                    UserAssignmentDto assignment = new UserAssignmentDto();
                    assignment.setActivityId(activityId);
                    assignment.setProcessId(processId);

                    Map<String, List<User>> substituteUsersAllUsers = new HashMap<>();
                    for (String userName : usersToAssign.keySet()) {
                        substituteUsersAllUsers.put(userName, ss.getSubstituteUsersForProcessType(userName, processDefId));
                    }

                    AssignmentTransferProperties assignmentTransferProperties = new AssignmentTransferProperties(oldUser,
                            usersToAssign, assignment);
                    // Passing null for the preloaded assignments makes every duplicate check ask
                    // the engine.
                    transfer(st, assignmentTransferProperties, substituteUsersAllUsers, null);
                }
            });
        } catch (Exception e) {
            // The message lists the call's parameters so a failed single transfer can be traced;
            // the cause is kept as the wrapped exception.
            StringBuilder sb = new StringBuilder();
            sb.append("Nie udało się przepisać zadania. Parametry:\t")
                    .append(" processId:\t").append(processId)
                    .append(" activityId:\t").append(activityId)
                    .append(" aktualny użytkownik\t").append(oldUser)
                    .append(" nowy użytkownik\t")
                    .append(StringUtils.join(newUsers.toArray(), ", "));
            throw new ServiceException(sb.toString(), e);
        }
    }


    @Override
    @SharkTransactional
    public void assignActivityToUser(String processId, String activityId, String userName) throws Exception {
        // This is the transaction SharkTransactional bound for this call, not one opened here.
        SharkTransaction st = sharkTransactionManager.getSharkTransaction();
        WfResourceInternal resource = getResource(st, userName);

        // The assignment is created only when the user has none for this activity, so repeated
        // calls leave a single assignment. An unknown user name gets a new resource first.
        if (isNotAssigned(st, processId, activityId, resource, null, null)) {
            WfActivityInternal activity = SharkUtilities.getActivity(st, processId, activityId);
            log.debug("Przypisano zadanie: " + activityId + " do użytkownika: " + userName);
            sharkObjectFactory.createAssignment(st, activity, resource);
        }
    }

    @SharkTransactional
    public boolean isAssignedToUser(String processId, String activityId, String userName) {
        SharkTransaction st = sharkTransactionManager.getSharkTransaction();
        try{
            WfResourceInternal resource = getResource(st, userName);
            // getResource creates a resource for an unknown user, so even this check can add a
            // resource record. Any failure becomes a ServiceException that names the three ids.
            return !isNotAssigned(st, processId, activityId, resource, null, null);
        } catch (Exception e){
            throw new ServiceException("Błąd przy sprawdzeniu przypisania zadania " + activityId +
                    " użytkownikowi " + userName + " w procesie " + processId + ".", e);
        }
    }

    /**
     * The order of steps matters. First any suspension is lifted, then the activity is set to not
     * started. After that each target and its substitutes are assigned and the suspension is
     * restored. Only then is the old user's assignment removed and the hook fired. If the change
     * to not started is refused, a lifted suspension is restored and the method returns quietly.
     * Nothing else later in the method runs, including the deletion and the notification.
     */
    private void transfer(SharkTransaction st, AssignmentTransferProperties assignmentTransferProperties,
                          Map<String, List<User>> substituteUsersAllUsers,
                          final Map<String, List<UserAssignmentDto>> allUsersAssignments)
            throws Exception {
        String activityId = assignmentTransferProperties.getAssignment().getActivityId();
        String processId = assignmentTransferProperties.getAssignment().getProcessId();
        // The state comes from the loaded assignment row. It is null when the DTO was built by
        // hand, as in transferActivityToUsers.
        Long state = assignmentTransferProperties.getAssignment().getState() == null ? null : Long.valueOf(assignmentTransferProperties.getAssignment().getState());

        boolean wasSuspended;
        // With a known state, the suspension check uses the stored code without another read;
        // otherwise the current activity is fetched from ActivityService.
        if (state != null) {
            wasSuspended = tryUnsuspendActivity(processId, activityId, state);
        } else {
            wasSuspended = tryUnsuspendActivity(processId, activityId);
        }
        WfActivityInternal activity = SharkUtilities.getActivity(st, processId, activityId);
        // Example: a row loaded with state equal to ACTIVITY_NOT_STARTED_STATUS_NUMBER skips the
        // state change and passes the preloaded map to the duplicate checks. Any other state, or
        // null, requests NOT_STARTED and passes null, so the engine is asked.
        boolean initialStatusNotStarted = ACTIVITY_NOT_STARTED_STATUS_NUMBER.equals(state);
        if (!initialStatusNotStarted && !as.changeStateIfPossible(processId, activityId, ActivityState.NOT_STARTED)) {
            if (wasSuspended) {
                as.changeStateIfPossible(processId, activityId, ActivityState.SUSPENDED);
            }
            return;
        }

        // Notification recipients start with the direct targets; substitutes are added below only
        // when substitutions are not skipped.
        Set<String> emailNotificationsRecipients = new HashSet<>();
        emailNotificationsRecipients.addAll(assignmentTransferProperties.getNewUsers().keySet());

        // Holds the users assigned during this call. A name reached a second time, as target or
        // substitute, gets no second assignment, only a DelegatedActivity. Example: targets A and
        // B, where B substitutes for A. If A comes first, B is assigned as A's substitute; when
        // B's turn as a target comes, only a delegation from the old user is saved. The map's
        // iteration order decides which comes first.
        Set<String> usersAfterTransfer = new HashSet<>();
        String oldUser = assignmentTransferProperties.getOldUser();
        for (String newUser : assignmentTransferProperties.getNewUsers().keySet()) {
            TransferType transferType = assignmentTransferProperties.getNewUsers().get(newUser);
            if (!usersAfterTransfer.contains(newUser)) {
                log.debug("Przekazywanie zadania: " + activityId + " od użytkownika: " + oldUser + " do użytkownika: " + newUser);

                if (!initialStatusNotStarted) {
                    transfer(processId, activityId, activity, oldUser, newUser, st, transferType, null);
                } else {
                    transfer(processId, activityId, activity, oldUser, newUser, st, transferType, allUsersAssignments);
                }
                if (!assignmentTransferProperties.isSkipSubstitutions()) {
                    // A precomputed list exists for every key, because substituteUsersAllUsers was
                    // filled from the same target map. Delegations to substitutes are recorded
                    // from the target, not from the old user.
                    Map<String, TransferType> substituteUsers = substituteUsersAllUsers.get(newUser)
                            .stream().collect(Collectors.toMap(User::getUserName, v -> TransferType.SUBSTITUTION));
                    for (Map.Entry<String, TransferType> entry : substituteUsers.entrySet()) {
                        String user = entry.getKey();
                        TransferType userTransferType = entry.getValue();
                        if (!usersAfterTransfer.contains(user)) {
                            if (!initialStatusNotStarted) {
                                transfer(processId, activityId, activity, newUser, user, st, userTransferType,null);
                            } else {
                                String activityDefId = assignmentTransferProperties.getAssignment().getActivityDefId();
                                // For a not-started activity, the substitutes' assignments for
                                // this activity definition are queried afresh for each substitute
                                // assigned, and that result feeds the duplicate check.
                                Map<String, List<UserAssignmentDto>> substUsersAssignments = getAllUserAssignments(substituteUsers.keySet(), Collections.singleton(activityDefId));
                                transfer(processId, activityId, activity, newUser, user, st, userTransferType, substUsersAssignments);
                            }
                            usersAfterTransfer.add(user);
                        } else {
                            // An already handled substitute gets only a delegation record, skipped
                            // when it is the target itself.
                            if (!StringUtils.equals(newUser, user)) {
                                addDelegatedActivity(activityId, newUser, user, userTransferType);
                            }
                        }
                    }
                    emailNotificationsRecipients.addAll(substituteUsers.keySet());
                }
            } else {
                // A target already assigned earlier as a substitute gets only a delegation from
                // the old user, unless it is the old user.
                if (!StringUtils.equals(oldUser, newUser)) {
                    addDelegatedActivity(activityId, oldUser, newUser, transferType);
                }
            }
            usersAfterTransfer.add(newUser);
        }

        // If restoring the suspension is refused, the method returns before the old assignment is
        // deleted and before the hook, leaving the new assignments in place.
        if (wasSuspended && !as.changeStateIfPossible(processId, activityId, ActivityState.SUSPENDED)) {
            return;
        }

        // The old assignment is deleted only when there is at least one target and the old user is
        // not among them; an empty target list, for example, leaves the old user's assignment
        // untouched.
        if (!assignmentTransferProperties.getNewUsers().isEmpty()
                && !assignmentTransferProperties.getNewUsers().keySet().contains(assignmentTransferProperties.getOldUser())) {
            deleteSharkAssigmentForUser(assignmentTransferProperties.getOldUser(), processId, activityId, st);
        }

        // The hook receives the targets plus, unless substitutions were skipped, their
        // substitutes.
        if (!assignmentTransferProperties.isSkipNotifications()) {
            hookRegistry.invoke(AssignmentHook.class).assignmentTransferred(processId, activityId,
                    emailNotificationsRecipients);
        }

    }

    /**
     * Reads the current activity. Only a SUSPENDED activity is moved to RUNNING, and the true
     * result tells transfer to suspend it again afterwards. The outcome of the state change itself
     * is ignored.
     */
    private boolean tryUnsuspendActivity(String processId, String activityId) {
        Activity act = as.getActivity(processId, activityId);
        if (act.getState() == ActivityState.SUSPENDED) {
            as.changeStateIfPossible(processId, activityId, ActivityState.RUNNING);
            return true;
        }
        return false;
    }

    /**
     * Variant for a state already loaded from the database: the stored code is compared with the
     * literal here, without reading the activity. The Long is unboxed, so callers pass it only
     * when non-null.
     */
    private boolean tryUnsuspendActivity(String processId, String activityId, Long activityState) {
        if (activityState == 1000005) {
            as.changeStateIfPossible(processId, activityId, ActivityState.RUNNING);
            return true;
        }
        return false;
    }


    /**
     * Deletes the user's assignment for the activity if the engine returns one. A BaseException
     * caused by a NullPointerException is swallowed; any other is logged and rethrown, and the
     * transfer methods wrap it in ServiceException.
     */
    private void deleteSharkAssigmentForUser(String userName, String processId, String activityId, SharkTransaction st)
            throws Exception {
        try {
            WfAssignmentInternal assigment = SharkUtilities.getAssignment(st, processId, activityId, userName);
            if (assigment != null)
                assigment.delete(st);
        } catch (BaseException be) {
            if (be.getCause() != null && be.getCause() instanceof NullPointerException) {
                // brak assignment dla zasobu
            } else {
                log.error("Błąd przy próbie usunięcia przypisania użytkownika [{}] do zadania [{}] z procesu [{}] : ",
                        userName, activityId, processId, be);
                throw be;
            }
        }
    }

    /**
     * Assigns one user and records the hand-over. The assignment is created only when
     * isNotAssigned finds none, but the DelegatedActivity is saved whenever the two names differ,
     * even if the user was already assigned.
     */
    private void transfer(String processId, String activityId, WfActivityInternal activity, String oldUser,
                          String newUser, SharkTransaction st, TransferType transferType,
                          Map<String, List<UserAssignmentDto>> allUsersAssignments) throws Exception {
        WfResourceInternal resource = getResource(st, newUser);

        if (isNotAssigned(st, processId, activityId, resource, allUsersAssignments, newUser))
            sharkObjectFactory.createAssignment(st, activity, resource);

        if (!StringUtils.equals(oldUser, newUser)) {
            addDelegatedActivity(activityId, oldUser, newUser, transferType);
        }
    }

    /**
     * Looks the resource up by user name and creates it when missing, so any name passed in
     * becomes an engine resource.
     */
    private WfResourceInternal getResource(SharkTransaction st, String userName) throws BaseException {
        WfResourceInternal resource = SharkUtilities.getResource(st, userName);
        if (resource == null)
            resource = sharkObjectFactory.createResource(st, userName);
        return resource;
    }

    /**
     * With no map, the engine resource is asked, and a NullPointerException from that lookup
     * counts as not assigned. With a map, only the entries under username are checked. A missing
     * user, or no entry matching both activity id and process id, counts as not assigned, and the
     * resource is not consulted.
     */
    private boolean isNotAssigned(SharkTransaction st, String processId, String activityId, WfResourceInternal resource,
                                  Map<String, List<UserAssignmentDto>> allUsersAssignments, String username)
            throws Exception {
        if (allUsersAssignments == null) {
            try {

                WfAssignmentInternal assignment = resource.getAssignment(st, processId, activityId);
                return assignment == null;
            } catch (NullPointerException npe) {
                return true;
            }
        } else {
            List<UserAssignmentDto> userAssignments = allUsersAssignments.get(username);
            return userAssignments == null || userAssignments.stream()
                    .noneMatch(a -> a.getActivityId().equals(activityId)
                            && a.getProcessId().equals(processId));
        }
    }

    /**
     * Each call saves a new DelegatedActivity, so repeated hand-overs between the same two users
     * produce separate records.
     */
    private void addDelegatedActivity(String aid, String oldUser, String newUser, TransferType transferType) {
        DelegatedActivity da = new DelegatedActivity(aid, oldUser, newUser, transferType);

        qu.save(da);
    }

    /**
     * Each result row becomes a map keyed by column alias, with Java types fixed by addScalars.
     * buildQuery and setParameters apply the same conditions and must change together.
     */
    @Transactional
    public List<Map<String, Object>> getAssignments(String processDefId, String activityDefId, String userName) {
        String query = buildQuery(processDefId, activityDefId, userName);
        log.trace(query);
        SQLQuery sql = qu.createSQLQuery(query);
        addScalars(sql);
        setParameters(sql, processDefId, activityDefId, userName);
        sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        return sql.list();
    }

    @Override
    @Transactional
    public Map<String, List<UserAssignmentDto>> getAllUserAssignments(Set<String> allUsers, Set<String> allActivitiesDefId) {
        // Empty user or definition sets return an empty map without running a query with an empty
        // IN list.
        if (allUsers.size() == 0 || allActivitiesDefId.size() == 0)
            return new HashMap<>();
        String query = buildQueryForAllUsers();
        log.trace(query);
        SQLQuery sql = qu.createSQLQuery(query);
        addScalars(sql);
        // These three columns are selected only by the all-users query, so they are declared here
        // rather than in addScalars.
        sql.addScalar("processdefinitionid", StandardBasicTypes.STRING);
        sql.addScalar("activitydefinitionid", StandardBasicTypes.STRING);
        sql.addScalar("resourceid", StandardBasicTypes.STRING);
        sql.setParameterList("user", allUsers);
        sql.setParameterList("activitydefinitionid", allActivitiesDefId);
        sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        List<Map<String, Object>> list = sql.list();
        Map<String, List<UserAssignmentDto>> assignments = new HashMap<>();
        // Rows are grouped by the DTO's username. Users with no matching rows get no key, which
        // isNotAssigned reads as not assigned.
        for (Map<String, Object> map : list) {
            UserAssignmentDto userAssignment = UserAssignmentDto.convertToDto(map);
            assignments.computeIfAbsent(userAssignment.getUsername(), a -> new ArrayList<>())
                    .add(userAssignment);
        }
        return assignments;
    }

    @Transactional
    public int getAssignmentsCount(String userName) {
        String query = buildCountQuery(userName);
        log.trace(query);
        SQLQuery sql = qu.createSQLQuery(query);
        sql.setParameter("user", userName);
        // count(*) yields one row, and its value is parsed through toString because the numeric
        // Java type returned depends on the database driver. A count beyond int range makes
        // Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(sql.list().get(0).toString());
    }

    /**
     * Binds exactly the parameters buildQuery added, with activityDefId only when processDefId is
     * also non-blank. Example: a blank processDefId with activityDefId "X" binds only user, and
     * the query has no activity filter.
     */
    private void setParameters(SQLQuery sql, String processDefId, String activityDefId, String userName) {
        sql.setParameter("user", userName);
        if (StringUtils.isNotBlank(processDefId)) {
            sql.setParameter("processDefId", processDefId);
            if (StringUtils.isNotBlank(activityDefId)) {
                sql.setParameter("activityDefId", activityDefId);
            }
        }
    }

    /**
     * Declares the Java type of each selected column. State arrives as BigDecimal, and the version
     * column's name depends on the database and comes from NativeDatabase.
     */
    private void addScalars(SQLQuery sql) {
        sql.addScalar("activity", StandardBasicTypes.LONG);
        sql.addScalar("activityid", StandardBasicTypes.STRING);
        sql.addScalar("activityprocessid", StandardBasicTypes.STRING);
        sql.addScalar("activityprocessdefname", StandardBasicTypes.STRING);
        sql.addScalar("isaccepted", StandardBasicTypes.INTEGER);
        sql.addScalar("state", StandardBasicTypes.BIG_DECIMAL);
        sql.addScalar(NativeDatabase.getSharkObjectVersionColumnName(), StandardBasicTypes.INTEGER);
    }

    /**
     * Only column names from NativeDatabase and SharkUtils are concatenated; every filter value
     * goes through named parameters bound in setParameters.
     */
    private String buildQuery(String processDefId, String activityDefId, String userName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ast.activity,ast.activityid,ast.activityprocessid,ast.activityprocessdefname, ");
        sb.append("a.state,ast.isaccepted,ast.").append(NativeDatabase.getSharkObjectVersionColumnName());
        sb.append(" from assignmentstable ast ");
        sb.append("join processes p on p.id=ast.activityprocessid ");
        sb.append(
                "join processdefinitions pd on pd." + SharkUtils.getSharkIdColumn() + "=p.processdefinition ");
        sb.append("join activities a on a." + SharkUtils.getSharkIdColumn() + "=ast.activity ");
        sb.append("where ast.resourceid=:user ");
        if (StringUtils.isNotBlank(processDefId)) {
            sb.append(" and pd.processdefinitionid=:processDefId ");
            if (StringUtils.isNotBlank(activityDefId)) {
                sb.append(" and a.activitydefinitionid=:activityDefId ");
            }
        }
        return sb.toString();
    }

    /**
     * Uses the same joins as buildQuery plus the resource, process definition and activity
     * definition columns. It filters by IN lists of users and activity definitions, with no
     * process definition filter.
     */
    private String buildQueryForAllUsers() {
        StringBuilder sb = new StringBuilder();
        sb.append("select ast.activity,ast.activityid,ast.activityprocessid,ast.activityprocessdefname, ");
        sb.append("a.state,ast.isaccepted, ast.resourceid, ast.").append(NativeDatabase.getSharkObjectVersionColumnName());
        sb.append(", pd.processdefinitionid, a.activitydefinitionid");
        sb.append(" from assignmentstable ast ");
        sb.append("join processes p on p.id=ast.activityprocessid ");
        sb.append(
                "join processdefinitions pd on pd." + SharkUtils.getSharkIdColumn() + "=p.processdefinition ");
        sb.append("join activities a on a." + SharkUtils.getSharkIdColumn() + "=ast.activity ");
        sb.append("where ast.resourceid in (:user) and a.activitydefinitionid in (:activitydefinitionid) ");
        return sb.toString();
    }

    /**
     * Counts every assignment row of the user across all processes and states, with the name bound
     * later as a parameter.
     */
    private String buildCountQuery(String userName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) from assignmentstable ast where ast.resourceid=:user");

        return sb.toString();
    }

}
