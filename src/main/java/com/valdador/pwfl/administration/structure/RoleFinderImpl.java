/*
 * Looks up Role entities by position, by user name, by workflow activity, by process and by
 * free-text filters. It combines the DAO's criteria queries with XPDL process definitions read
 * through SharkFunctions. findByProcess walks a process definition's activities and hands each one
 * to findByActivity, which takes the activity's performer id and resolves it to a stored Role
 * through RoleService. findRoles loads every stored role and filters the list in memory by
 * case-insensitive substring matches.
 */
package com.valdador.pwfl.administration.structure;

import com.talrarex.util.SharkFunctions;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("roleFinder")
@Transactional
@Provides(RoleFinder.class)
public class RoleFinderImpl extends BaseFinderImpl<Role, Long, RoleDao> implements RoleFinder {

    private static final Logger log = LoggerFactory.getLogger(RoleFinderImpl.class);

    @Autowired
    private PositionFinder positionFinder;

    @Autowired
    private RoleService roleService;

    @Autowired
    public void setDao(RoleDao dao) {
        this.dao = dao;
    }

    @Override
    public List<Role> findByPosition(Long positionId) {
        Position position = positionFinder.get(positionId);
        // The position's roles are copied into a new ArrayList, so callers can change the returned
        // list without touching the position's own collection.
        List<Role> roles = new ArrayList<Role>();
        roles.addAll(position.getRoles());
        return roles;
    }

    public List<Role> findByUserName(String userName) {
        DetachedCriteria dc = DetachedCriteria.forClass(Role.class);
        // The two aliases join each Role to its positions and then to each position's user, which
        // makes user.userName reachable for the restriction below.
        dc = dc.createAlias("positions", "positions");
        dc = dc.createAlias("positions.user", "user");
        dc.add(Restrictions.eq("user.userName", userName));
        return findByCriteria(dc);
    }

    @Override
    public Role findByActivity(String packageId, String processDefId, String activityDefId) {
        // The activity's performer id is treated as the role id, and the stored role is then
        // looked up within that package and process.
        String roleId = getRoleId(packageId, processDefId, activityDefId);
        return roleService.getRole(packageId, processDefId, roleId);
    }

    /**
     * Scans the process's activities in order and returns the performer of the first activity
     * whose id equals activityDefId. If no activity matches, it throws a RuntimeException that
     * names the activity id.
     */
    private String getRoleId(String packageId, String processDefId, String activityDefId) {
        Activities activities = getActivities(processDefId);
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = (Activity) activities.get(i);
            if (activity.getId().equals(activityDefId)) {
                return activity.getPerformer();
            }
        }
        throw new RuntimeException("Nie znaleziono roli dla zadani: " + activityDefId);
    }

    private Activities getActivities(String processDefId) {
        WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);

        // An unknown process definition id fails here with a RuntimeException instead of failing
        // later on a null process.
        if (workflowProcess == null) {
            throw new RuntimeException("Process: " + processDefId + " does not exist");
        }

        return workflowProcess.getActivities();
    }

    @Override
    public List<Role> findByProcess(String processDefId) {
        Activities acts = getActivities(processDefId);
        // The package id is resolved once from the process definition and reused for every
        // activity lookup below.
        String packageId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(processDefId);
        List<Role> roles = new ArrayList<Role>();
        for (int i = 0; i < acts.size(); i++) {
            Activity act = (Activity) acts.get(i);
            log.info(act.getId());
            // Each activity comes from the same list that getRoleId scans, so the performer lookup
            // finds it. Activities without a stored role are skipped, and contains drops repeats,
            // so activities performed by A, A and B yield [A, B].
            Role role = findByActivity(packageId, processDefId, act.getId());
            if (role == null || roles.contains(role))
                continue;
            roles.add(role);
        }
        return roles;

    }

    /**
     * Loads all roles and keeps those whose name, translated package name and, when processDefId
     * is not blank, translated process name contain the given text, ignoring case.
     * StringUtils.containsIgnoreCase returns false when either argument is null, so a null roleId
     * or packageId yields an empty list.
     */
    public List<Role> findRoles(String roleId, String packageId, String processDefId) {
        return dao.getAll()
            .stream()
            .filter(role -> StringUtils.containsIgnoreCase(role.getRoleName(), roleId))
            .filter(role -> StringUtils.containsIgnoreCase(PackageTranslationHelper.getPackageName(role.getPackageId()), packageId))
            .filter(role -> {
                if (StringUtils.isNotBlank(processDefId)) {
                    return StringUtils.containsIgnoreCase(
                            PackageTranslationHelper.getProcessName(role.getPackageId(), role.getProcessDefId()),
                            processDefId);
                }
                return true;
            })
            .collect(Collectors.toList());
    }
}
