/*
 * Manages substitutions, in which one user stands in for another over a date range, optionally
 * limited to a process definition and a role. Create, update and delete each write an audit entry.
 * The entry's type depends on whether the logged user holds the System.Admin right. Validation or
 * hook failures are audited and rethrown as SubstitutionException. Queries build Hibernate
 * DetachedCriteria restricted to the current date and eagerly join the users and role. Several
 * lookups follow chains of substitutions recursively, using a shared list of seen user names to
 * stop cycles. Saving merges records whose dates overlap for the same substituted user and scope.
 */
package com.valdador.pwfl.administration.substitution;

import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.substitution.exception.SubstitutionException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.hook.exception.HookExecutorException;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.util.SessionUtils;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.WfActivityWrapper;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Service class implementing {@link SubstitutionService} interface.
 * Responsible for performing operations on {@link Substitution} objects.
 * 
 */
@Service("substitutionService")
@Provides(SubstitutionService.class)
public class SubstitutionServiceImpl implements SubstitutionService {

    /**
     * {@link Logger} for this class.
     */
    private static final Logger log = LoggerFactory.getLogger(SubstitutionServiceImpl.class);

    /**
     * DAO class implementing operation on {@link Substitution} object.
     */
    @Autowired
    private SubstitutionDao dao;

    /**
     * Finder class used to find instances of {@link Substitution} class that
     * meets GivenConditions.
     */
    @Autowired
    private SubstitutionFinder finder;

    /**
     * Service class for performing operations on {@link User} object.
     */
    @Autowired
    private UserService us;

    /**
     * Hook registry.
     */
    @Autowired
    private HookRegistry hookRegistry;

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void createSubstitution(Substitution substitution) {
        // Captured before any work so the audit entry can report both start and stop times.
        Date started = new Date();
        // Computed outside the try block, so a SubstitutionException from the permission check
        // leaves without any audit entry.
        AuditTypes auditType = isAdmin(SessionUtils.getLoggedUserName()) ? AuditTypes.AUDIT_ADD_DELEGATION
                : AuditTypes.AUDIT_ADD_DELEGATION_BY_USER;

        try {
            // The flag true makes addSubstitution call dao.save rather than dao.update when no
            // overlapping record is merged.
            addSubstitution(substitution, true);
            audit(started, true, auditType, buildAuditParams(substitution));
        } catch (HookExecutorException | IllegalArgumentException e) {
            // The substitution may already have been changed by validation, for example a
            // defaulted start date, so the failure entry shows those values.
            audit(started, false, auditType, buildAuditParamsWithException(substitution, e));
            throw new SubstitutionException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public void deleteSubstitution(Long substitutionId) {
        Date started = new Date();
        AuditTypes auditType = isAdmin(SessionUtils.getLoggedUserName()) ? AuditTypes.AUDIT_DELETE_DELEGATION
                : AuditTypes.AUDIT_DELETE_DELEGATION_BY_USER;

        try {
            // The loaded substitution is scoped to the try block, which is why the catch below
            // builds its audit parameters by hand from the id alone.
            Substitution substitution = getSubstitution(substitutionId);
            // A permission failure here throws SubstitutionException, which this catch does not
            // handle, so it propagates without a failure audit entry.
            deleteSubstitutionInternal(substitution);
            audit(started, true, auditType, buildAuditParams(substitution));
        } catch (HookExecutorException | IllegalArgumentException e) {
            // Only the id and the error message are recorded, because the substitution itself is
            // not reachable from the catch block.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("userDelegationId", substitutionId);
            params.put("ERROR_MESSAGE", e.getLocalizedMessage());
            audit(started, false, auditType, params);
            throw new SubstitutionException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public void deleteSubstitution(Substitution substitution) {
        Date started = new Date();
        AuditTypes auditType = isAdmin(SessionUtils.getLoggedUserName()) ? AuditTypes.AUDIT_DELETE_DELEGATION
                : AuditTypes.AUDIT_DELETE_DELEGATION_BY_USER;

        try {
            deleteSubstitutionInternal(substitution);
            audit(started, true, auditType, buildAuditParams(substitution));
        } catch (HookExecutorException | IllegalArgumentException e) {
            audit(started, false, auditType, buildAuditParamsWithException(substitution, e));
            throw new SubstitutionException(e.getMessage());
        }
    }

    private void deleteSubstitutionInternal(Substitution substitution) {
        // Deletion is allowed for either party of the substitution or for an admin; otherwise
        // SubstitutionException names the id.
        if (isSubstitutionDeletable(substitution)) {
            dao.delete(substitution);
        } else {
            throw new SubstitutionException("User don't have permission to delete substitution["
                    + substitution.getId() + "]");
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSubstitutionDeletable(Substitution substitution) {
        String userName = "";
        boolean isAdmin = false;
        // With no request bound to the current thread, the caller is treated as an admin, so the
        // method returns true.
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            isAdmin = true;
        } else {
            // The user name comes from the session attribute "username", not from SessionUtils as
            // in the other methods.
            userName = (String) attributes.getAttribute("username", RequestAttributes.SCOPE_SESSION);
            isAdmin = isAdmin(userName);
        }

        // checkUser runs first and reads both users, so it needs the substitute and the
        // substituted to be non-null even when the caller is an admin.
        return checkUser(userName, substitution) || isAdmin;
    }

    private boolean checkUser(String userName, Substitution substitution) {
        // Matches on user name only, either as the one standing in or as the one being replaced.
        return substitution.getSubstitute().getUserName().equals(userName)
                || substitution.getSubstituted().getUserName().equals(userName);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public void updateSubstitution(Substitution substitution) {
        Date started = new Date();
        AuditTypes auditType = isAdmin(SessionUtils.getLoggedUserName()) ? AuditTypes.AUDIT_UPDATE_DELEGATION
                : AuditTypes.AUDIT_UPDATE_DELEGATION_BY_USER;

        try {
            // The flag false makes addSubstitution call dao.update when no merge happens. The
            // merge path always calls dao.save.
            addSubstitution(substitution, false);
            audit(started, true, auditType, buildAuditParams(substitution));
        } catch (HookExecutorException | IllegalArgumentException e) {
            audit(started, false, auditType, buildAuditParamsWithException(substitution, e));
            throw new SubstitutionException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public Substitution getSubstitution(Long substitutionId) {
        // Passes the three association names that addJoins also fetches eagerly.
        return dao.get(substitutionId, "substitute", "substituted", "role");
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<Substitution> getSubstitutions() {
        // Returns every substitution active right now, with the highest id first.
        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
        addCurrentDateRestrictions(dc);
        dc.addOrder(Order.desc("id"));
        addJoins(dc);
        return finder.findByCriteria(dc);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<Substitution> getSubstitutions(String userName) {

        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
        addCurrentDateRestrictions(dc);

        // A user matches whether they are the substituted or the substitute.
        Disjunction or = Restrictions.disjunction();

        // The aliases join the user associations so that their userName can be used in
        // restrictions.
        dc.createAlias("substituted", "substituted");
        or.add(Restrictions.eq("substituted.userName", userName));

        dc.createAlias("substitute", "substitute");
        or.add(Restrictions.eq("substitute.userName", userName));

        dc.add(or);
        addJoins(dc);
        dc.addOrder(Order.desc("id"));

        return finder.findByCriteria(dc);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<Substitution> getSubstitutionsForSubstituted(String userName) {
        // Null process and role mean no scope filter, leaving only the substituted user name and
        // the current date window.
        DetachedCriteria dc = prepareCriteriaForUserSubstitutions(userName, null, null);
        dc.addOrder(Order.desc("id"));
        return finder.findByCriteria(dc);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<Substitution> getSubstitutionsForSubstitute(String userName) {
        // Active substitutions where the given user is the one standing in, with the highest id
        // first.
        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);

        dc.createAlias("substitute", "substitute");
        dc.add(Restrictions.eq("substitute.userName", userName));

        addCurrentDateRestrictions(dc);
        addJoins(dc);
        dc.addOrder(Order.desc("id"));

        return finder.findByCriteria(dc);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<Substitution> getRecursiveSubstitutionsForSubstitute(String userName) {
        // The start user is marked as seen so that a chain leading back to them is not followed.
        List<String> foundUserNames = new ArrayList<String>();
        foundUserNames.add(userName);
        // Walks upward through the chain. If A substitutes B and B substitutes C, a call for A
        // returns both records.
        List<Substitution> substitutions = getRecursiveSubstitutionsForSubstitute(
                getSubstitutionsForSubstitute(userName), foundUserNames);
        return substitutions;
    }

    private List<Substitution> getRecursiveSubstitutionsForSubstitute(List<Substitution> substitutions,
            List<String> foundUserNames) {
        List<Substitution> subs = new ArrayList<Substitution>();
        for (Substitution substitution : substitutions) {
            // Nie wchodzi do rekurencji jesli user juz wystapil
            String userName = substitution.getSubstituted().getUserName();
            // Skips any substituted user already reached. A second record for the same person in
            // the list is dropped, and the walk cannot loop on cycles.
            if (foundUserNames.contains(userName)) {
                continue;
            }
            subs.add(substitution);
            // Marked before recursing, so deeper levels see this user as visited.
            foundUserNames.add(userName);
            // Runs a fresh query for each newly reached user, so a chain of length n costs n
            // queries.
            List<Substitution> subSubstitutions = getSubstitutionsForSubstitute(userName);
            // Rekurencja
            if (CollectionUtils.isNotEmpty(subSubstitutions)) {
                // Depth-first: a record's descendants come directly after it in the result.
                subs.addAll(getRecursiveSubstitutionsForSubstitute(subSubstitutions, foundUserNames));
            }
        }
        return subs;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<User> getSubstituteUsers(String userName) {
        // The seen list begins with the requested user, so that user never appears among the
        // returned substitutes.
        List<String> findedUserNames = new ArrayList<String>();
        findedUserNames.add(userName);
        // Walks downward through the chain. If B stands in for A and C stands in for B, a call for
        // A returns B and then C.
        List<Substitution> substitutions = getRecurentSubstitutions(getSubstitutionsForSubstituted(userName),
                findedUserNames);
        return getSubstituteUsers(substitutions);
    }

    private List<Substitution> getRecurentSubstitutions(List<Substitution> substitutions, List<String> findedUserNames) {
        List<Substitution> subs = new ArrayList<Substitution>();
        for (Substitution substitution : substitutions) {
            List<Substitution> subSubstitutions = new ArrayList<Substitution>();
            // Nie wchodzi do rekurencji jesli user juz wystapil
            String userName = substitution.getSubstitute().getUserName();
            // Each substitute user is returned at most once; later records for an already reached
            // user are dropped along with their subchains.
            if (findedUserNames.contains(userName)) {
                continue;
            }
            subs.add(substitution);
            findedUserNames.add(userName);
            subSubstitutions = getSubstitutionsForSubstituted(userName);
            // Rekurencja
            if (CollectionUtils.isNotEmpty(subSubstitutions)) {
                subs.addAll(getRecurentSubstitutions(subSubstitutions, findedUserNames));
            }
        }

        return subs;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<User> getSubstituteUsersForProcess(String userName, String processId) {
        // The process instance is first resolved to the definition id of its topmost parent
        // process, so substitutions scoped to that parent's definition apply.
        String processDefId = findRequesterProcess(processId);
        return getSubstituteUsersForProcessType(userName, processDefId);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<User> getSubstituteUsersForProcess(String userName, String processId, Role role) {
        String processDefId = findRequesterProcess(processId);
        return getSubstituteUsersForProcessType(userName, processDefId, role);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public List<User> getSubstituteUsersForProcessType(String userName, String processDefId) {
        List<String> findedUserNames = new ArrayList<String>();
        findedUserNames.add(userName);
        // The process and role filters apply here and again at every level of the recursion, so a
        // chain only continues through records matching the same scope.
        DetachedCriteria dc = prepareCriteriaForUserSubstitutions(userName, processDefId, null);
        List<Substitution> substitutions = getRecurentSubstitutionsForProcess(finder.findByCriteria(dc), processDefId,
                null, findedUserNames);
        return getSubstituteUsers(substitutions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public List<User> getSubstituteUsersForProcessType(String userName, String processDefId, Role role) {
        List<String> findedUserNames = new ArrayList<String>();
        findedUserNames.add(userName);

        DetachedCriteria dc = prepareCriteriaForUserSubstitutions(userName, processDefId, role);
        List<Substitution> substitutions = getRecurentSubstitutionsForProcess(finder.findByCriteria(dc), processDefId,
                role, findedUserNames);
        return getSubstituteUsers(substitutions);
    }

    /**
     * Same depth-first walk as getRecurentSubstitutions, but each level is queried with the
     * process and role restrictions.
     */
    private List<Substitution> getRecurentSubstitutionsForProcess(List<Substitution> substitutions, String processDefId,
            Role role, List<String> findedUserNames) {
        List<Substitution> subs = new ArrayList<Substitution>();
        for (Substitution substitution : substitutions) {
            List<Substitution> subSubstitutions = new ArrayList<Substitution>();

            // Nie wchodzi do rekurencji jesli user juz wystapil
            String userName = substitution.getSubstitute().getUserName();
            if (findedUserNames.contains(userName)) {
                continue;
            }
            subs.add(substitution);
            findedUserNames.add(userName);

            DetachedCriteria dc = prepareCriteriaForUserSubstitutions(userName, processDefId, role);
            subSubstitutions = finder.findByCriteria(dc);

            // Rekurencja
            if (CollectionUtils.isNotEmpty(subSubstitutions)) {
                subs.addAll(getRecurentSubstitutionsForProcess(subSubstitutions, processDefId, role, findedUserNames));
            }
        }

        return subs;
    }

    private String findRequesterProcess(String processId) {
        try {
            // The callback runs inside a Shark transaction. Its catch turns any exception,
            // including the SubstitutionException for a missing process, into a ServiceException.
            return TransactionWrapper.get().doInSharkTransaction(st -> {
                try {
                    return findRequesterProcess(st, processId);
                } catch (Exception e) {
                    throw new ServiceException("Nie udało się pobrać nadrzędnego procesu", e);
                }
            });

        } catch (Exception e) {
            // Also wraps the ServiceException thrown from the callback, so callers receive a
            // ServiceException that may have another one as its cause.
            throw new ServiceException("Nie udało się pobrać nadrzędnego procesu", e);
        }
    }

    private String findRequesterProcess(SharkTransaction st, String processId) throws BaseException, NotConnected {
        WfProcess wp = SharkUtils.getExecutionAdministration().getProcess(st, processId);
        if (wp == null) {
            throw new SubstitutionException("Proces '" + processId + "' nie istnieje.");
        }
        // Takes the definition id from the name of the process manager for this instance.
        String procDefId = SharkUtilities.getProcessMgrProcDefId(wp.manager(st).name(st));
        WfRequester requester = wp.requester(st);
        // When the process was started by an activity of another process, the lookup recurses into
        // that container. If P2 was started from an activity in P1, P1's definition id is
        // returned.
        if (requester instanceof WfActivityWrapper) {
            WfActivityWrapper req = (WfActivityWrapper) requester;
            WfProcess wfProcess = req.container(st);
            String parentProcessId = wfProcess.key(st);
            procDefId = findRequesterProcess(st, parentProcessId);
        }
        return procDefId;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public boolean isSubstitutionOverlapping(Substitution substitution) {
        // Any overlapping record found by the finder makes the answer true.
        List<Substitution> overlapped = finder.findOverlappedSubstitutions(substitution);
        if (CollectionUtils.isEmpty(overlapped)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void transferSubstitute(String sourceUserName, String targetUserName) {
        // One timestamp is shared by the ending and starting points so that the handover leaves no
        // gap.
        LocalDateTime currentDate = new LocalDateTime();
        User targetUser = us.getUser(targetUserName);
        // Fails with IllegalArgumentException before any record is changed if the target user does
        // not exist.
        Assert.notNull(targetUser, "Target user '" + targetUserName + "' does not exist");

        List<Substitution> activeSubstitutions = getSubstitutionsForSubstitute(sourceUserName);
        for (Substitution substitution : activeSubstitutions) {
            LocalDateTime finishDate = substitution.getFinishDate();
            // The current record ends one millisecond before now. For a record running to the 31st
            // and a transfer at noon on the 10th, it ends at 11:59:59.999 on the 10th.
            substitution.setFinishDate(currentDate.minusMillis(1), false);
            dao.update(substitution);

            // The copy keeps process, role, substituted user and the old finish date, starts at
            // noon in that example, and is saved without validation, merging, hooks or audit.
            Substitution newSubstitution = new Substitution();
            newSubstitution.setProcessDefId(substitution.getProcessDefId());
            newSubstitution.setRole(substitution.getRole());
            newSubstitution.setSubstitute(targetUser);
            newSubstitution.setSubstituted(substitution.getSubstituted());
            newSubstitution.setStartDate(currentDate);
            newSubstitution.setFinishDate(finishDate);
            dao.save(newSubstitution);
        }

        // Records that have not started yet are reassigned to the target in place instead of being
        // split. Records that have already ended are left untouched.
        List<Substitution> futureSubstitutions = getFutureSubstitutionsForSubstitute(sourceUserName);
        for (Substitution substitution : futureSubstitutions) {
            substitution.setSubstitute(targetUser);
            dao.update(substitution);
        }
    }

    private List<Substitution> getFutureSubstitutionsForSubstitute(String userName) {
        LocalDateTime currentDate = new LocalDateTime();
        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);

        dc.createAlias("substitute", "substitute");
        dc.add(Restrictions.eq("substitute.userName", userName));

        // Strictly later than now. A record starting exactly now falls under the active query's
        // less-or-equal bound instead.
        dc.add(Restrictions.gt("lStartDate", currentDate.toDateTime().getMillis()));

        addJoins(dc);

        return finder.findByCriteria(dc);
    }

    private DetachedCriteria prepareCriteriaForUserSubstitutions(String userName, String processDefId, Role role) {

        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);

        addProcessAndRoleRestrictions(processDefId, role, dc);

        // A blank user name adds no user restriction, so the criteria then match every substituted
        // user.
        if (StringUtils.isNotBlank(userName)) {
            dc.createAlias("substituted", "substituted");
            dc.add(Restrictions.eq("substituted.userName", userName));
        }

        addCurrentDateRestrictions(dc);
        addJoins(dc);

        return dc;
    }

    private void addProcessAndRoleRestrictions(String processDefId, Role role, DetachedCriteria dc) {
        // A record with a null processDefId applies to all processes, so it matches any requested
        // definition alongside the exact match.
        if (StringUtils.isNotBlank(processDefId)) {
            Disjunction or = Restrictions.disjunction();
            or.add(Restrictions.isNull("processDefId"));
            or.add(Restrictions.eq("processDefId", processDefId));
            dc.add(or);
        }
        if (role != null) {
            Disjunction or = Restrictions.disjunction();
            // A left outer join keeps records that have no role. An inner join through the alias
            // would drop them before the isNull branch could match.
            dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);
            or.add(Restrictions.isNull("role"));
            or.add(Restrictions.eq("role.id", role.getId()));
            dc.add(or);
        }
    }

    /**
     * Keeps the order of the substitutions; the recursive walks already drop repeated users before
     * this point.
     */
    private List<User> getSubstituteUsers(List<Substitution> substitutions) {
        List<User> users = new ArrayList<User>();
        for (Substitution substitution : substitutions) {
            users.add(substitution.getSubstitute());
        }
        return users;
    }

    private void validateSubstitution(Substitution substitution) {
        // The date check runs first because it may write a default start date that later steps,
        // such as the overlap query, rely on.
        validateSubstitutionDate(substitution);
        validateSubstitutionUsers(substitution);
        validateSubstitutionRole(substitution);
    }

    private void validateSubstitutionUsers(Substitution substitution) {
        User substitute = substitution.getSubstitute();
        Assert.notNull(substitute, "substitution.noSubstitute");
        User substituted = substitution.getSubstituted();
        Assert.notNull(substituted, "substitution.noSubstituted");
        // A user cannot stand in for themselves; the comparison is by user name.
        Assert.isTrue(!substitute.getUserName().equals(substituted.getUserName()), "substitution.theSame");

        Assert.isTrue(checkSubstituteIsProper(substituted, substitute), "Nie_udalo_sie_dodac_zastepstwa");
    }

    private boolean checkSubstituteIsProper(User substituted, User substitute) {
        boolean substituteValid = true;
        // The hook may supply a list of allowed substitutes for the substituted user. An empty or
        // null list allows anyone, otherwise the substitute's name must appear in it.
        List<User> users = hookRegistry.invoke(SubstitutionHook.class).getSubstitutes(SessionUtils.getLoggedUserName(),
                substituted.getUserName());
        if (CollectionUtils.isNotEmpty(users)) {
            substituteValid = false;
            for (User user : users) {
                if (user.getUserName().equals(substitute.getUserName())) {
                    substituteValid = true;
                    break;
                }
            }
        }
        return substituteValid;
    }

    private void validateSubstitutionRole(Substitution substitution) {
        String processDefId = substitution.getProcessDefId();
        Role role = substitution.getRole();

        // A role needs a process. A role tied to a definition must match the substitution's
        // definition, while a role with no definition is accepted for any process.
        if (role != null) {
            if (processDefId == null
                    || role.getProcessDefId() != null && !processDefId.equals(role.getProcessDefId())) {
                throw new IllegalArgumentException("substitution.incorrectRole");
            }
        }
    }

    private void validateSubstitutionDate(Substitution substitution) {
        LocalDateTime startDate = substitution.getStartDate();
        LocalDateTime finishDate = substitution.getFinishDate();
        LocalDateTime currentDate = new LocalDateTime();
        if (startDate == null) {
            // Written back onto the substitution, so the stored record and the audit entry both
            // carry the defaulted start date.
            startDate = currentDate;
            substitution.setStartDate(startDate);
        }
        // A null finish date means open-ended. Equal start and finish pass, because isBefore is
        // strict.
        if (finishDate != null && finishDate.isBefore(startDate)) {
            throw new IllegalArgumentException("substitution.finish.date.erlier.than.start");
        }
    }

    private void addJoins(DetachedCriteria dc) {
        // Eager joins load the users and role with each row, which the callers read after the
        // query.
        dc.setFetchMode("substituted", FetchMode.JOIN);
        dc.setFetchMode("substitute", FetchMode.JOIN);
        dc.setFetchMode("role", FetchMode.JOIN);
    }

    private void addCurrentDateRestrictions(DetachedCriteria dc) {
        LocalDateTime date = new LocalDateTime();
        addDateRestrictions(dc, date);
    }

    private void addDateRestrictions(DetachedCriteria dc, LocalDateTime date) {
        // Dates are compared as epoch milliseconds in the lStartDate and lFinishDate properties,
        // converted using the default time zone.
        Long lDate = date.toDateTime().getMillis();
        // StartDate <= date
        dc.add(Restrictions.le("lStartDate", lDate));
        // date <= FinishDate
        Disjunction or = Restrictions.disjunction();
        // Both bounds are inclusive: a record finishing exactly at the given instant still counts
        // as active, and a null finish never expires.
        or.add(Restrictions.isNull("lFinishDate"));
        or.add(Restrictions.ge("lFinishDate", lDate));
        dc.add(or);
    }

    private void addSubstitution(Substitution substitution, boolean newSubstitution) {
        // An invalid substitution throws IllegalArgumentException before the hook is consulted.
        validateSubstitution(substitution);

        String userName = SessionUtils.getLoggedUserName();

        SubstitutionHook substitutionHook = hookRegistry.invoke(SubstitutionHook.class);
        // The hook can veto the change. A refusal becomes a HookExecutorException, which the
        // public callers audit as a failure.
        if (substitutionHook.confirmCreateSubstitution(userName, substitution)) {

            // Overlapping records for the same substituted user and scope are found first; if any
            // exist, the new record absorbs them instead of being stored alongside them.
            List<Substitution> substitutionsInRange = getSubstitutionsInRange(substitution);
            if (!substitutionsInRange.isEmpty()) {
                substitution = mergeSubstitutions(substitution, substitutionsInRange);
            } else {
                if (newSubstitution) {
                    dao.save(substitution);
                } else {
                    dao.update(substitution);
                }
            }
            // Receives the merged substitution when a merge took place, so its dates may differ
            // from what the caller passed in.
            substitutionHook.substitutionAdded(userName, substitution);
        } else {
            throw new HookExecutorException("Nie_udalo_sie_dodac_zastepstwa");
        }
    }

    /**
     * Merges the new record with overlapping ones. New 10th–20th with existing 5th–15th in the
     * same scope gives 5th–20th, and the existing record is deleted.
     */
    private Substitution mergeSubstitutions(Substitution substitution, List<Substitution> substitutionsInRange) {
        List<Substitution> skippedSubstitutions = new ArrayList<Substitution>();
        LocalDateTime earliestStartDate = substitution.getStartDate();
        LocalDateTime latestFinishDate = substitution.getFinishDate();

        for (Substitution substitutionInRange : substitutionsInRange) {
            // Skipped when the new record is broader than the existing one: no process while the
            // other has one, or no role while the other has one.
            boolean skipSubstitution = substitution.getProcessDefId() == null && substitutionInRange.getProcessDefId() != null
                    || substitution.getRole() == null && substitutionInRange.getRole() != null;
            if (!skipSubstitution) {
                earliestStartDate = calculateEarliestStartDate(earliestStartDate, substitutionInRange);
                latestFinishDate = calculateLatestFinishDate(latestFinishDate, substitutionInRange);
                // The absorbed record is deleted in the same transaction in which the widened
                // record is saved.
                dao.delete(substitutionInRange);
            } else {
                skippedSubstitutions.add(substitutionInRange);
            }
        }
        substitution.setStartDate(earliestStartDate);
        substitution.setFinishDate(latestFinishDate);
        // Always calls save here, even when called from updateSubstitution.
        dao.save(substitution);

        // Runs after the dates are widened, so skipped records are judged against the merged
        // range.
        clearSkippedSubstitutions(substitution, skippedSubstitutions);
        return substitution;
    }

    private void clearSkippedSubstitutions(Substitution substitution, List<Substitution> skippedSubstitutions) {
        skippedSubstitutions.forEach(skippedSubstitution -> {
            boolean deleteSubstitution = true;
            // A skipped record is deleted only when it lies entirely inside the merged range. With
            // a merged range of 5th–20th, 7th–12th is deleted while 3rd–12th is kept.
            if (skippedSubstitution.getStartDate().isBefore(substitution.getStartDate())) {
                deleteSubstitution = false;
            }
            // When the merged range is open-ended, only the start check applies, so any skipped
            // record starting on or after the merged start is deleted.
            if (substitution.getFinishDate() != null) {
                if (skippedSubstitution.getFinishDate() == null) {
                    deleteSubstitution = false;
                } else if (skippedSubstitution.getFinishDate().isAfter(substitution.getFinishDate())) {
                    deleteSubstitution = false;
                }
            }

            if (deleteSubstitution) {
                dao.delete(skippedSubstitution);
            }
        });
    }

    private LocalDateTime calculateLatestFinishDate(LocalDateTime latestFinishDate, Substitution substitutionInRange) {
        // Null means open-ended. Once null it stays null, and an open-ended record in range also
        // makes the result null.
        if (latestFinishDate != null) {
            if (substitutionInRange.getFinishDate() == null) {
                latestFinishDate = null;
            } else if (substitutionInRange.getFinishDate().isAfter(latestFinishDate)) {
                latestFinishDate = substitutionInRange.getFinishDate();
            }
        }
        return latestFinishDate;
    }

    private LocalDateTime calculateEarliestStartDate(LocalDateTime earliestStartDate, Substitution substitutionInRange) {
        // Expects each record in range to have a start date, since isBefore is called on it.
        if (substitutionInRange.getStartDate().isBefore(earliestStartDate)) {
            earliestStartDate = substitutionInRange.getStartDate();
        }
        return earliestStartDate;
    }

    /**
     * Finds records overlapping the given one: existing start on or before the new finish, and
     * existing finish null or on or after the new start. Touching ranges therefore count.
     */
    private List<Substitution> getSubstitutionsInRange(Substitution substitution) {
        DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);

        dc.createAlias("substituted", "substituted");
        dc.add(Restrictions.eq("substituted.userName", substitution.getSubstituted().getUserName()));
        // On update the record's own id is excluded, so it does not merge with itself.
        if (substitution.getId() != null) {
            dc.add(Restrictions.ne("id", substitution.getId()));
        }
        addProcessAndRoleRestrictions(substitution.getProcessDefId(), substitution.getRole(), dc);

        if (substitution.getFinishDate() != null) {
            dc.add(Restrictions.le("lStartDate", substitution.getFinishDate().toDateTime().getMillis()));
        }

        Disjunction or = Restrictions.disjunction();
        or.add(Restrictions.isNull("lFinishDate"));
        // Reads the start date without a null check, which relies on validateSubstitutionDate
        // having set it.
        or.add(Restrictions.ge("lFinishDate", substitution.getStartDate().toDateTime().getMillis()));
        dc.add(or);
        addJoins(dc);

        return finder.findByCriteria(dc);
    }

    private boolean isAdmin(String userName) {
        try {
            // A return value of zero from the check is taken as holding the right; SQLException is
            // rethrown as SubstitutionException.
            return Authorization.checkRight("System.Admin", userName, false, false) == 0;
        } catch (SQLException e) {
            throw new SubstitutionException("Could not check permission for user[" + userName + "]", e);
        }
    }

    private Map<String, Object> buildAuditParams(Substitution substitution) {
        // A LinkedHashMap keeps the parameters in insertion order for the audit record.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        if (substitution.getId() != null) {
            // The id is included only when set, so the entry for a failed create carries no id.
            params.put("userDelegationId", substitution.getId());
        }
        // An asterisk stands for "any" when there is no process, no role or no finish date.
        String processDefId = substitution.getProcessDefId() != null ? substitution.getProcessDefId() : "*";
        params.put("processName", processDefId);

        String participantName = substitution.getRole() != null ? substitution.getRole().getRoleId() : "*";
        params.put("participantName", participantName);
        if (substitution.getSubstituted() != null) {
            params.put("usernameId", substitution.getSubstituted().getUserName());
        }
        if (substitution.getSubstitute() != null) {
            params.put("delegatedUserName", substitution.getSubstitute().getUserName());
        }

        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        // Dates are reduced to day precision.
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        if (substitution.getStartDate() != null) {
            params.put("startDate", dateFormatter.format(substitution.getStartDate().toDate()));
        }

        String finishDate = substitution.getFinishDate() != null
                ? dateFormatter.format(substitution.getFinishDate().toDate()) : "*";
        params.put("finishDate", finishDate);
        return params;
    }

    private Map<String, Object> buildAuditParamsWithException(Substitution substitution, Exception exception) {
        Map<String, Object> params = buildAuditParams(substitution);
        params.put("ERROR_MESSAGE", exception.getMessage());
        return params;
    }

    private void audit(Date started, boolean success, AuditTypes type, Map<String, Object> params) {
        // The stop time is taken now, and the user name comes from the session, the same source
        // used for the admin check.
        ManualAuditBuilder.getInstance().type(type).username(SessionUtils.getLoggedUserName()).started(started)
                .stopped(new Date()).success(success).params(params).build().log();
    }
}
