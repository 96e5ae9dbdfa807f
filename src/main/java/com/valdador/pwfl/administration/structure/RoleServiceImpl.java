/*
 * Maintains Role records and their links to positions, and keeps the role table in step with
 * participants declared in Shark workflow packages. Links change by loading a Position through
 * PositionDao, editing its roles collection and calling update. syncRolesWithPackage creates a
 * Role for each non-SYSTEM participant mapping that has no stored row yet. deleteRolesFromPackage
 * bulk-deletes the substitutions and roles of a package that is no longer opened.
 * deleteUnusedRolesFromPackage removes stored roles that no loaded version of the package declares
 * any more.
 */
package com.valdador.pwfl.administration.structure;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.xpdl.packages.PackageDetails;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.ParticipantType;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("roleService")
@Transactional
@Provides(RoleService.class)
public class RoleServiceImpl implements RoleService {

    private static final Logger log = LoggerFactory.getLogger(RoleServiceImpl.class);

    @Autowired
    private PositionDao positionDao;

    @Autowired
    private RoleDao roleDao;

    @Autowired
    private QueryExecutor executor;

    @Autowired
    private PositionFinder positionFinder;

    @Autowired
    private RoleFinder roleFinder;


    @Override
    public void addRole(Long positionId, Long roleId) {
        Position position = positionDao.get(positionId);
        Role role = getRole(roleId);
        position.addRole(role);
        // The position is updated after its roles change so that the new link is saved.
        positionDao.update(position);
    }

    public void addRoles(Long positionId, List<Long> roleIds) {
        Position position = positionDao.get(positionId);
        // Each role id is loaded separately, but the position is updated only once, after all the
        // roles have been added.
        for (Long roleId : roleIds) {
            position.addRole(getRole(roleId));
        }
        positionDao.update(position);
    }

    /**
     * Returns true when at least one role with that id is reachable through a position assigned to
     * the user. It uses the same joins as RoleFinderImpl.findByUserName, plus an id restriction.
     */
    public boolean doesUserHasRole(String userName, Long roleId) {
        DetachedCriteria dc = DetachedCriteria.forClass(Role.class);
        dc = dc.createAlias("positions", "positions");
        dc = dc.createAlias("positions.user", "user");
        dc.add(Restrictions.idEq(roleId));
        dc.add(Restrictions.eq("user.userName", userName));
        List<Role> list = executor.findByCriteria(dc);
        if (list.isEmpty()) {
            return false;
        }
        return true;
    }

    public void detachRole(Long positionId, Long roleId) {
        Position position = positionDao.get(positionId);
        Role role = getRole(roleId);
        // Removing the role from the collection relies on Role equality to match the instance
        // loaded by getRole.
        position.getRoles().remove(role);
        positionDao.update(position);
    }

    public void detachRole(String userName, Long roleId) {
        Role role = getRole(roleId);
        // The "roles" argument is passed to the finder together with the user name when loading
        // that user's positions. Every position found is updated, including positions that never
        // held the role.
        List<Position> positions = positionFinder.findByUserName(userName, new String[]{"roles"});
        for (Position position : positions) {
            if (position.getRoles().contains(role)) {
                position.getRoles().remove(role);
            }
            positionDao.update(position);
        }
    }

    @Override
    public void detachAllRoles(Long positionId) {
        Position position = positionDao.get(positionId);
        // Drops every role link of the position by replacing the collection with null before the
        // update.
        position.setRoles(null);
        positionDao.update(position);
    }

    @Override
    public Role getRole(String packageId, String processDefId, String roleId) {
        return roleDao.getRole(packageId, processDefId, roleId);
    }

    @Override
    public Role getRole(Long roleId) {
        return roleDao.get(roleId);
    }

    public List<Role> getRolesForPosition(Long positionId, String sortBy, SortDirection sortDirection) {
        return roleFinder.findByPosition(positionId).stream()
                .sorted(DtoComparator.of(Role.class, sortBy, sortDirection))
                .collect(Collectors.toList());
    }

    @Override
    public void syncRolesWithPackage(String packageId) {
        ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();
        ParticipantMap[] participants = getParticipants(packageId, pma);
        for (ParticipantMap participant : participants) {
            String roleId = participant.getParticipantId();
            // A null process definition id marks a package-level participant, and isNotSystemRole
            // then looks the participant up in the package instead of a process.
            String processDefId = participant.getProcessDefinitionId();
            // Participants of type SYSTEM are excluded before the database is checked. Only a
            // participant with no stored Role for the same package, process and id gets a new row,
            // so repeated syncs create no duplicates.
            if (isNotSystemRole(packageId, processDefId, roleId) && roleNotExist(packageId, processDefId, roleId)) {
                Role role = new Role(packageId, processDefId, roleId);
                log.info("Tworzę role: " + role);
                roleDao.save(role);
            }
        }
    }

    /**
     * Finds the participant in its process definition or, for package-level participants, in the
     * package. Returns false only when the participant type equals SYSTEM, ignoring case.
     */
    private boolean isNotSystemRole(String packageId, String processDefId, String roleId) {
        Participant part = null;
        // jesli rola jest specyficzna dla procesu
        if (processDefId != null) {
            WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
            part = wp.getParticipant(roleId);
        } else {
            org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackage(packageId);
            part = pack.getParticipant(roleId);
        }
        ParticipantType pt = part.getParticipantType();
        log.info("PackageId: [{}] ProcessDefId: [{}] RoleId: [{}] RoleType: [{}]",
                packageId, processDefId, roleId, pt.getType());
        // rola systemowa nie jest synchronizowana
        if (pt.getType().equalsIgnoreCase("SYSTEM")) {
            return false;
        }
        return true;
    }

    private boolean roleNotExist(String packageId, String processDefId, String roleId) {
        Role role = getRole(packageId, processDefId, roleId);
        if (role == null) {
            return true;
        }
        return false;
    }

    private ParticipantMap[] getParticipants(String packageId, ParticipantMappingAdministration pma) {
        try {
            // Shark's checked BaseException is wrapped in ServiceException, so callers deal only
            // with the service's exception type.
            return pma.getAllParticipants(packageId);
        } catch (BaseException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public void deleteRolesFromPackage(String packageId) {
        PackageAdministration pa = Shark.getInstance().getAdminInterface().getPackageAdministration();
            try {
            // Roles may be removed only after the package is no longer opened in Shark. Otherwise
            // a ServiceException is thrown, and the catch below wraps it again.
            if (pa.isPackageOpened(packageId)) {
                throw new ServiceException("Nie można usunąć ról pakietu, ponieważ pakiet: " + packageId + " nie został wyładowany");
            }
            
            log.info("Pakiet został całkowicie wyładowany");
            // Substitutions are deleted first because their subquery selects the ids of this
            // package's roles. Deleting the roles first would leave the subquery empty and leave
            // those substitutions in place.
            deleteSubstitutions(packageId);
            executeDeleteRolesFromPackage(packageId);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    private void deleteSubstitutions(String packageId) {
        Query query = executor.createQuery("delete Substitution s where s.role in (select r.id from Role r where r.packageId=:packageId)");
        query.setParameter("packageId", packageId);
        query.executeUpdate();
    }

    private void executeDeleteRolesFromPackage(String packageId) {
        Query query = executor.createQuery("delete Role r where r.packageId=:packageId");
        query.setParameter("packageId", packageId);
        query.executeUpdate();
    }
    
    @Override
    public void deleteUnusedRolesFromPackage(String packageId){
		try {
			//  Pobranie listy ról zapisanych dla pakietu
			Query query = executor.createQuery("from Role r where r.packageId=:packageId");
			query.setParameter("packageId", packageId);
			List<Role> systemRolesForPackage = query.list();

			//  Kolekcja wszystkich procesow z danego pakietu
			XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
			// Keeps only the loaded package versions whose id equals packageId. Each version is
			// its own map key, mapped to the details of its processes.
			Map<PackageDetails, List<ProcessDetails>> processVersionsDetails = xpdlPackageManager.getAllWorkflowProcessesDefIds()
					.entrySet()
					.stream()
					.filter(entry -> entry.getKey().getPackageId().equals(packageId))
					.collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));

			//  Dla kazdej roli sprawdzic czy znajduje się w pakiecie
			systemRolesForPackage.forEach(role -> {
				// A role is removed only when no version declares it. Its position links are
				// detached one by one before the role row itself is deleted.
				if (!roleExistsInAnyPackageVersion(processVersionsDetails, role)) {
					role.getPositions().forEach(position -> {
						detachRole(position.getId(), role.getId());
					});
                    roleDao.delete(role);
                    log.info("Usunięto rolę '" + role.getRoleId() + "', która nie istnieje już w żadnej wersji pakietu '" + packageId + "'");
				}
			});
		} catch (Throwable e) {
			throw e;
		}
    }
        
    /**
     * Checks the package-level participant ids of every version first; this check ignores the
     * role's processDefId. It then checks every process version whose definition id equals the
     * role's. For example, a role "clerk" of process p1 is kept if any version declares a package
     * participant "clerk", or if any p1 version lists "clerk".
     */
    private boolean roleExistsInAnyPackageVersion(Map<PackageDetails, List<ProcessDetails>> processVersionsDetails, Role role) {
        for (PackageDetails packageDetails : processVersionsDetails.keySet()) {
            if (packageRoleExistsInPackageVersion(packageDetails.getParticipantsIds(), role.getRoleId())) {
                return true;
            }
        }
        
		for (List<ProcessDetails> processDetailsList : processVersionsDetails.values()) {
			for (ProcessDetails processDetails : processDetailsList) {
				if (roleExistsInProcessVersion(role, processDetails)) {
					return true;
				}
			}
		}

		return false;
    }
    
    private boolean packageRoleExistsInPackageVersion(Set<String> participantsIds, String roleId) {
        return participantsIds
                .contains(roleId);
    }

    private boolean roleExistsInProcessVersion(Role role, ProcessDetails processDetails) {
		return processDetails.getProcessDefinitionId().equals(role.getProcessDefId())
				&& processDetails.getParticipantIds().contains(role.getRoleId());
    }

    /**
     * Only packages that Shark reports as opened are synced, each through syncRolesWithPackage. A
     * failure to list them is wrapped in ServiceException.
     */
    public void syncAllRoles() {
        PackageAdministration pa = Shark.getInstance().getAdminInterface().getPackageAdministration();
        try {
            String[] packages = pa.getOpenedPackageIds();
            log.info("Wszystkie pakiety: " + Arrays.toString(packages));
            for (String packageId : packages) {
                syncRolesWithPackage(packageId);
            }
        } catch (BaseException e) {
            throw new ServiceException(e);
        }
    }
}
