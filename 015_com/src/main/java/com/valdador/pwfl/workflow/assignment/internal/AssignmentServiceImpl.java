/*
 * Moves workflow activity assignments in the Shark engine from one user to one or more other
 * users. Every bulk entry point ends in transferToUsers; group names are first resolved to user
 * names, and null process and activity definition ids mean every assignment the old user holds.
 * Inside a Shark transaction it reads the old user's assignment rows with a native SQL query and
 * maps each target user to a TransferType, adding the target users' substitutes. For each row it
 * temporarily resumes a suspended activity and resets it to NOT_STARTED. It then creates the
 * engine assignments, stores DelegatedActivity records, drops the old user's assignment and fires
 * AssignmentHook. assignActivityToUser only adds one assignment in the caller's Shark transaction,
 * with no delegation record and no hook.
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

import java.util.Arrays;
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

@Service
@Provides(AssignmentService.class)
public class AssignmentServiceImpl implements AssignmentService {

    private static final Logger log = LoggerFactory.getLogger(AssignmentServiceImpl.class);

    @Autowired
    private QueryExecutor queryExecutor;
    @Autowired
    private UserFinder userFinder;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private SubstitutionService substitutionService;
    @Autowired
    private SharkTransactionManager sharkTransactionManager;
    @Autowired
    private HookRegistry hookRegistry;

    /**
     * Taken once from the engine singleton when the bean is built; used to create assignments and
     * resources in whatever Shark transaction is passed to it.
     */
    private ObjectFactory sharkObjectFactory = SharkEngineManager.getInstance().getObjectFactory();

    @Transactional
    public void transferAllToUser(String oldUser, String newUser) {
        // With null process and activity definition ids, buildQuery adds no definition filters, so
        // every assignment row of oldUser is transferred.
        transferToUser(null, null, oldUser, newUser);
    }

    @Transactional
    public void transferAllToUsers(String oldUser, List<String> newUsers) {
        transferToUsers(null, null, oldUser, newUsers);
    }

    @Transactional
    public void transferAllToGroup(String oldUser, String newGroup) throws GroupNotFoundException {
        transferAllToGroups(oldUser, Arrays.asList(newGroup));
    }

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
        // The old user is taken out of the group members so the activity is not handed back to
        // them; List.remove(Object) removes only the first match, and any repeats left are
        // collapsed later by distinct().
        List<String> users = userFinder.findUserNamesByGroups(newGroups);
        users.remove(oldUser);
        transferToUsers(processDefId, activityDefId, oldUser, users);
    }

    @Transactional
    public void transferToUser(String processDefId, String activityDefId, String oldUser, String newUser) {
        transferToUsers(processDefId, activityDefId, oldUser, Arrays.asList(newUser));
    }

    @Override
    @Transactional
    public void transferToUsers(final String processDefId, final String activityDefId, final String oldUser, final List<String> newUsers) {
        try {
            // The whole transfer runs as one Shark transaction, and any exception from the
            // callback, checked or not, is rethrown as a ServiceException with the cause attached.
            SharkTransactionTemplate tx = new SharkTransactionTemplate();
            tx.execute(new SharkTransactionCallbackWithoutResult() {

                public void doInSharkTransactionWithoutResult(SharkTransaction st, TransactionStatus status) throws Exception {
                    List<Map<String, Object>> assignments = getAssignments(processDefId, activityDefId, oldUser);
                    // Users named by the caller get DEACTIVATION; their substitutes, added in
                    // applySubstitutions, get SUBSTITUTION.
                    Map<String, TransferType> usersToAssign = getUsersToAssign(oldUser, newUsers,
                            TransferType.DEACTIVATION,
                            processDefId);
                    // Rows are processed one by one; when an activity cannot be reset, transfer
                    // returns for that row only and the loop moves on to the next row.
                    for (Map<String, Object> assignment : assignments) {
                        transfer(processDefId, oldUser, usersToAssign, assignment, st);
                    }
                }
            });
        } catch (Exception e) {
            throw new ServiceException("Nie udało się przepisać zadań", e);
        }
    }

    private Map<String, TransferType> getUsersToAssign(String oldUser, List<String> newUsers, TransferType transferType,
            String processDefId) {
        // distinct() is required because Collectors.toMap throws IllegalStateException on a
        // duplicate key; for example ["a","b","a"] becomes {a=T, b=T}.
        Map<String, TransferType> usersToAssign = newUsers.stream()
                .distinct()
                .collect(Collectors.toMap(Function.identity(), v -> transferType));
        return applySubstitutions(oldUser, usersToAssign, processDefId);
    }

    private Map<String, TransferType> applySubstitutions(String oldUser, Map<String, TransferType> newUsers, String processDefId) {
        Map<String, TransferType> users = new HashMap<>();
        newUsers.keySet().forEach(userName -> {
            // Substitutes are looked up for the process definition given, which is null for the
            // transferAll methods; a repeated user name in the returned list would make this toMap
            // throw IllegalStateException.
            Map<String, TransferType> substituties = substitutionService.getSubstituteUsersForProcessType(userName, processDefId)
                    .stream()
                    .collect(Collectors.toMap(User::getUserName, v -> TransferType.SUBSTITUTION));
            log.debug("Użytkownik {} posiada zastępcców {}, do których również będzie przepisane zadanie", userName,
                    String.join(",", substituties.keySet()));
            users.putAll(substituties);
        });
        // Applied last so that explicitly named users win: if A is a substitute of B and both are
        // targets, A first gets SUBSTITUTION and is then overwritten with the caller's type. A
        // substitute who is the old user itself also ends up in the map.
        users.putAll(newUsers);
        return users;
    }

    @Transactional
    public void transferActivityToUsers(final String processDefId, final String processId, final String activityId,
            final String oldUser,
            final List<String> newUsers, final TransferType transferType) {
        try {
            SharkTransactionTemplate tx = new SharkTransactionTemplate();
            tx.execute(new SharkTransactionCallbackWithoutResult() {

                public void doInSharkTransactionWithoutResult(SharkTransaction st, TransactionStatus status) throws Exception {
                    Map<String, TransferType> usersToAssign = getUsersToAssign(oldUser, newUsers, transferType,
                            processDefId);
                    // A one-row map with just the two keys transfer reads lets a single known
                    // activity take the same path as a query row, without checking that oldUser
                    // actually holds it.
                    Map<String, Object> assignment = new HashMap<>();
                    assignment.put("activityid", activityId);
                    assignment.put("activityprocessid", processId);
                    transfer(processDefId, oldUser, usersToAssign, assignment, st);
                }
            });
        } catch (Exception e) {
            // The message carries the process id, activity id, old user and the new users joined
            // with ", ", so a failed single transfer can be traced from the log.
            StringBuilder sb = new StringBuilder();
            sb.append("Nie udało się przepisać zadania. Parametry:\t");
            sb.append(" processId:\t");
            sb.append(processId);
            sb.append(" activityId:\t");
            sb.append(activityId);
            sb.append(" aktualny użytkownik\t");
            sb.append(oldUser);
            sb.append(" nowy użytkownik\t");
            sb.append(StringUtils.join(newUsers.toArray(), ", "));
            throw new ServiceException(sb.toString(), e);
        }
    }

    @Override
    @SharkTransactional
    public void assignActivityToUser(String processId, String activityId, String userName) throws Exception {
        // Uses the current Shark transaction from the manager instead of opening one through a
        // template. The resource is created when missing, and a duplicate assignment is avoided by
        // the isNotAssigned check.
        SharkTransaction st = sharkTransactionManager.getSharkTransaction();
        WfResourceInternal resource = getResource(st, userName);
        if (isNotAssigned(st, processId, activityId, resource)) {
            WfActivityInternal activity = SharkUtilities.getActivity(st, processId, activityId);
            log.debug("Przypisano zadanie: " + activityId + " do użytkownika: " + userName);
            sharkObjectFactory.createAssignment(st, activity, resource);
        }
    }

    private void transfer(String processDefId, String oldUser, Map<String, TransferType> newUsers,
            Map<String, Object> assignment, SharkTransaction st) throws Exception {

        String activityId = assignment.get("activityid").toString();
        String processId = assignment.get("activityprocessid").toString();
        // The flag records whether the activity was SUSPENDED and moved to RUNNING, so both exit
        // paths below can put it back to SUSPENDED.
        boolean wasSuspended = tryUnsuspendActivity(processId, activityId);

        WfActivityInternal activity = SharkUtilities.getActivity(st, processId, activityId);
        // When the activity cannot return to NOT_STARTED, no assignment is changed; the only
        // effect is restoring the suspension.
        if (!activityService.changeStateIfPossible(processId, activityId, ActivityState.NOT_STARTED)) {
            if (wasSuspended) {
                activityService.changeStateIfPossible(processId, activityId, ActivityState.SUSPENDED);
            }
            return;
        }
        // Recipients are copied before the loop and include substitutes and, if present, the old
        // user; the hook later gets this set even for users who already held the assignment.
        Set<String> emailNotificationsRecipients = new HashSet<>();
        emailNotificationsRecipients.addAll(newUsers.keySet());
        for (String newUser : newUsers.keySet()) {
            TransferType transferType = newUsers.get(newUser);
            log.debug("Przekazywanie zadania: " + activityId + " od użytkownika: " + oldUser + " do użytkownika: " + newUser);
            transfer(processId, activityId, activity, oldUser, newUser, st, transferType);
            // Each user's transfer is followed by another attempt to suspend; if that attempt
            // fails, the method returns at once, so later users, removal of the old user's
            // assignment and the hook are all skipped.
            if (wasSuspended) {
                if (!activityService.changeStateIfPossible(processId, activityId, ActivityState.SUSPENDED)) {
                    return;
                }
            }
        }

        // the previous owner loses the assignment unless he is among the new users
        if (!newUsers.isEmpty() && !newUsers.keySet().contains(oldUser)) {
            // The empty check keeps the old user's assignment when there is no target, e.g.
            // transferToGroups on a group whose only member was the old user.
            deleteSharkAssigmentForUser(oldUser, processId, activityId, st);
        }

        // Invoked once per activity, after all target users have been assigned.
        hookRegistry.invoke(AssignmentHook.class)
                .assignmentTransferred(processId, activityId, emailNotificationsRecipients);
    }

    private boolean tryUnsuspendActivity(String processId, String activityId) {
        Activity act = activityService.getActivity(processId, activityId);
        if (act.getState() == ActivityState.SUSPENDED) {
            activityService.changeStateIfPossible(processId, activityId, ActivityState.RUNNING);
            return true;
        }
        return false;
    }

    private void deleteSharkAssigmentForUser(String userName, String processId, String activityId, SharkTransaction st)
            throws Exception {
        WfAssignmentInternal assigment;
        try {
            // A null assignment, or a BaseException whose cause is a NullPointerException, means
            // there is nothing to delete and is ignored; any other BaseException is logged and
            // rethrown, which fails the enclosing transaction.
            assigment = SharkUtilities.getAssignment(st, processId, activityId, userName);
            if (assigment != null) {
                assigment.delete(st);
            }
        } catch (BaseException be) {
            if (be.getCause() == null || !(be.getCause() instanceof NullPointerException)) {
                log.error(
                        "Błąd przy próbie usunięcia przypisania użytkownika [{}] do zadania [{}] z procesu [{}] : ",
                        userName, activityId, processId, be);
                throw be;
            }
        }
    }

    private void transfer(String processId, String activityId, WfActivityInternal activity, String oldUser, String newUser,
            SharkTransaction st, TransferType transferType) throws Exception {

        // A user unknown to the engine gets a resource created on the spot, so an assignment can
        // always be made.
        WfResourceInternal resource = getResource(st, newUser);
        if (isNotAssigned(st, processId, activityId, resource)) {
            sharkObjectFactory.createAssignment(st, activity, resource);
        }
        // Handing an activity to the same user only makes sure the assignment exists and writes no
        // delegation record.
        if (!StringUtils.equals(oldUser, newUser)) {
            addDelegatedActivity(activityId, oldUser, newUser, transferType);
        }
    }

    private WfResourceInternal getResource(SharkTransaction st, String userName) throws BaseException {
        WfResourceInternal resource = SharkUtilities.getResource(st, userName);
        if (resource == null) {
            resource = sharkObjectFactory.createResource(st, userName);
        }
        return resource;
    }

    private boolean isNotAssigned(SharkTransaction st, String processId, String activityId, WfResourceInternal resource)
            throws Exception {
        WfAssignmentInternal assignment = null;
        try {
            // A NullPointerException from this lookup is treated like a missing assignment, so the
            // caller goes on to create one.
            assignment = resource.getAssignment(st, processId, activityId);
            return assignment == null;
        } catch (NullPointerException npe) {
            return true;
        }
    }

    private void addDelegatedActivity(String aid, String oldUser, String newUser, TransferType transferType) {
        DelegatedActivity da = new DelegatedActivity(aid, oldUser, newUser, transferType);
        // One DelegatedActivity per activity and target user, holding the activity id, previous
        // user, new user and transfer type.
        queryExecutor.save(da);
    }

    @Transactional
    public List<Map<String, Object>> getAssignments(String processDefId, String activityDefId, String userName) {
        // buildQuery and setParameters apply the same blank checks, so every named parameter that
        // gets bound appears in the SQL text; the two methods must be changed together.
        String query = buildQuery(processDefId, activityDefId, userName);
        log.trace(query);
        SQLQuery sql = queryExecutor.createSQLQuery(query);
        // Declares the type of each selected column; transfer later reads activityid and
        // activityprocessid from the row map through toString.
        addScalars(sql);
        setParameters(sql, processDefId, activityDefId, userName);
        // ALIAS_TO_ENTITY_MAP turns each result row into a Map keyed by column alias, the form
        // transfer expects.
        sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        return sql.list();
    }

    private void setParameters(SQLQuery sql, String processDefId, String activityDefId,
            String userName) {
        sql.setParameter("user", userName);
        // activityDefId is bound only together with a non-blank processDefId, matching the nesting
        // of filters in buildQuery.
        if (StringUtils.isNotBlank(processDefId)) {
            sql.setParameter("processDefId", processDefId);
            if (StringUtils.isNotBlank(activityDefId)) {
                sql.setParameter("activityDefId", activityDefId);
            }
        }
    }

    private void addScalars(SQLQuery sql) {
        sql.addScalar("activity", StandardBasicTypes.LONG);
        sql.addScalar("activityid", StandardBasicTypes.STRING);
        sql.addScalar("activityprocessid", StandardBasicTypes.STRING);
        sql.addScalar("activityprocessdefname", StandardBasicTypes.STRING);
        sql.addScalar("isaccepted", StandardBasicTypes.INTEGER);
        // The version column name is resolved at run time from NativeDatabase, the same call
        // buildQuery uses, so the alias and the selected column agree.
        sql.addScalar(NativeDatabase.getSharkObjectVersionColumnName(), StandardBasicTypes.INTEGER);
    }

    private String buildQuery(String processDefId, String activityDefId, String userName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ast.activity,ast.activityid,ast.activityprocessid,ast.activityprocessdefname, ");
        sb.append("ast.isaccepted,ast.");
        sb.append(NativeDatabase.getSharkObjectVersionColumnName());
        sb.append(" from assignmentstable ast ");
        sb.append("join processes p on p.id=ast.activityprocessid ");
        // The Shark id column name comes from SharkUtils; the inner joins keep only assignment
        // rows that have a matching process, process definition and activity.
        sb.append("join processdefinitions pd on pd." + SharkUtils.getSharkIdColumn() + "=p.processdefinition ");
        sb.append("join activities a on a." + SharkUtils.getSharkIdColumn() + "=ast.activity ");
        sb.append("where ast.resourceid=:user ");
        // An activity definition filter is added only inside a process definition filter; a blank
        // processDefId disables both.
        if (StringUtils.isNotBlank(processDefId)) {
            sb.append(" and pd.processdefinitionid=:processDefId ");
            if (StringUtils.isNotBlank(activityDefId)) {
                sb.append(" and a.activitydefinitionid=:activityDefId ");
            }
        }
        return sb.toString();
    }
}
