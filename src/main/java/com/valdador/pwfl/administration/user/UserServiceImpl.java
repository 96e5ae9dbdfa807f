/*
 * Manages users and groups across two stores: the Shark workflow engine's user and group
 * administration, reached through UserGroupAdministration inside Shark transactions, and the user
 * records read and written through UserFinder and UserDao. Creating a user checks the license,
 * normalizes and validates the user, and creates it in Shark. It then reads the record back by
 * login to mark it active and copy its number. Deleting and deactivating a user first remove data
 * keyed by the login, such as settings, views, redirections, positions, shares, delegations and
 * rights, and then delete or update the user record.
 */
package com.valdador.pwfl.administration.user;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.utilities.MiscUtilities;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.InvalidPropertyException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@Service("userService")
public class UserServiceImpl implements UserService {

    private Logger log = Logger.getLogger(UserServiceImpl.class);

    @Autowired
    private UserFinder userFinder;

    @Autowired
    private SharkTransactionManager sharkTxMgr;

    @Autowired
    HibernateTransactionManager hibTx;

    @Autowired
    private QueryExecutor qu;

    @Autowired
    private ActivityRedirectionService ars;

    @Autowired
    private DomainService ds;

    @Autowired
    private UserDao dao;

    @Autowired
    private UserGroupDao groupDao;

    @Autowired
    private StructureService structureService;

    @Autowired
    private UserModifyValidator userModifyValidator;

    @Override
    @Transactional
    public void createUser(final User user, String groupName) throws UserAlreadyExistException, GroupNotFoundException {
        // The license check runs before any change, so a refused user leaves nothing behind.
        if (userLimitExceeded()) {
            throw new ServiceException(new TooManyUsersException());
        }
        // The group is attached before validation so that the validator sees the user's group set.
        user.addGroup(groupName);
        userModifyValidator.normalizeAndValidateUserOnCreate(user);

        try {
            user.addGroup(groupName);
            // saveShark runs inside a transaction driven by the Shark transaction manager. Checked
            // exceptions are wrapped in the runtime ServiceException so they can leave the
            // callback, which makes TransactionTemplate roll back.
            TransactionTemplate tt = new TransactionTemplate(sharkTxMgr);
            tt.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus ts) {
                    try {
                        saveShark(user);
                    } catch (Exception e) {
                        throw new ServiceException(e);
                    }
                }
            });
            finishUserCreation(user);
        } catch (Exception ex) {
            try {
                // Rethrowing the cause unwraps the ServiceException added inside the callback.
                // UserAlreadyExistException, InvalidPropertyException and GroupNotFoundException
                // therefore reach the caller unchanged, while any other failure is logged and
                // wrapped in a new ServiceException.
                throw ex.getCause() != null ? ex.getCause() : ex;
            } catch (UserAlreadyExistException e) {
                throw e;
            } catch (InvalidPropertyException e) {
                throw e;
            } catch (GroupNotFoundException e) {
                throw e;
            } catch (Throwable e) {
                log.error(e,e);
                throw new ServiceException("Dodawanie użytkwonika zakończono niepowodzeniem", e);
            }
        }

    }

    private boolean userLimitExceeded() {
        return !LicenseVerificator.isNextUserAllowed();
    }

    @SharkTransactional
    private void saveShark(User user) throws UserAlreadyExistException, GroupNotFoundException {
        log.debug("userId: " + user.getUserName());
        log.debug("firstName: " + user.getFirstName());
        log.debug("lastName: " + user.getLastName());
        log.debug("email: " + user.getEmail());

        if (user.getUserName() == null || user.getUserName().isEmpty()) {
            throw new InvalidPropertyException(User.class, "userId", "UserId nie może być puste");
        }
        if (user.getGroups() == null || user.getGroups().isEmpty()) {

            throw new InvalidPropertyException(User.class, "groups", "Użytkownik musi należeć do co najmniej jednej grupy");
        }
        log.debug("userGroupsCount: " + user.getGroups().size());
        Iterator<UserGroup> userGroups = user.getGroups().iterator();
        UserGroup ug = userGroups.next();
        if (ug.getName().isEmpty()) {
            throw new InvalidPropertyException(UserGroup.class, "name", "Grupa musi posiadać nazwę");
        }

        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        UserTransaction tx = sharkTxMgr.getUserTransaction();
        try {
            // Checking first turns a duplicate login into UserAlreadyExistException instead of an
            // engine error.
            boolean userExist = uga.doesUserExist(tx, user.getUserName());
            if (userExist)
            {
                throw new UserAlreadyExistException("Użytkownik o loginie: " + user.getUserName() + " już istnieje");
            }
            uga.createUser(tx, ug.getName(), user.getUserName(), user.getPassword(), user.getFirstName(), user.getLastName(), user.getEmail());
        } catch (BaseException e) {
            throw new ServiceException("Nie udało się utworzyć użytkownika", e);
        }
        if (user.getGroups().size() > 1)
        {
            try {
                addUserToGroups(user.getUserName(), readGroupNames(user.getGroups()));
            } catch (UserNotFoundException e) {
                throw new ServiceException("Nie udało się utworzyć użytkownika", e);
            }
        }
    }

    /**
     * Collects the group names in the set's iteration order, keeping one entry per UserGroup
     * element.
     */
    private List<String> readGroupNames(Set<UserGroup> groups) {
        List<String> groupNames = new ArrayList<>();
        for (UserGroup ug : groups) {
            groupNames.add(ug.getName());
        }
        return groupNames;
    }

    @Transactional
    private void finishUserCreation(User user) {
        User u = getUser(user.getUserName(), false);
        u.setActive(true);
        u.setNumber(user.getNumber());
        dao.update(u);
    }

    @Override
    @Transactional
    public void deleteUser(String userName) {
        log.debug("Usuwanie użytkownika o id: " + userName);
        try {
            UserSettingsService settingsService = ServiceFactory.getUserSettingsService();
            settingsService.deleteUserSettings(userName);
            deleteUserViews(userName);
            deleteUserRedirections(userName);
            removePositions(userName);
            User user = getUser(userName);
            dao.delete(user);
        } catch (Exception e) {
            log.error(e,e);
            throw new ServiceException("Nie udało się usunąć użytkownika", e);
        }
    }

    private void removePositions(String userName) {
        structureService.detachAllPositions(userName);
    }

    private void deleteUserRedirections(String userName) {
        List<ActivityRedirection> list = ars.getRedirections(userName);
        for (ActivityRedirection ar : list) {
            ars.deleteActivityRedirection(ar);
        }
    }

    private void deleteUserViews(String userName) {
        // A bulk HQL delete on DocumentViewsTable for every row whose user_id equals the login.
        Query q = qu.getSession().createQuery("delete from DocumentViewsTable where user_id=:userName");
        q.setParameter("userName", userName);
        q.executeUpdate();
    }

    @Override
    @Transactional(readOnly = true)
    public User getUser(String userName, String... joins) {
        return userFinder.findByUserName(userName, joins);
    }

    @Override
    @Transactional
    public void updateUser(User user)
    {
        // Validation runs before the update, so an invalid user is never written.
        userModifyValidator.normalizeAndValidateUserOnUpdate(user);
        dao.update(user);
    }


    @SharkTransactional
    public void removeUserFromGroups(String userId, List<String> groups) {
        if (groups == null || groups.isEmpty()) {
            log.warn("Nie podano grup");
            return;
        }
        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        for (String groupName : groups) {
            if (StringUtils.isBlank(groupName)) {
                throw new IllegalArgumentException("Podana nazwa grupy jest pusta");
            }
            // The current Shark transaction is fetched for each group, and each removal uses it.
            UserTransaction tx = sharkTxMgr.getUserTransaction();
            try {
                uga.removeUserFromGroup(tx, groupName, userId);
            } catch (BaseException e) {
                throw new ServiceException("Nie udało się usunąć użytkownika z grupy", e);
            }
        }
    }

    @SharkTransactional
    public void removeUserFromGroup(String userName, String groupName) throws UserNotFoundException {
        // Wraps the single name in a list so that the same checks apply as for several groups.
        removeUserFromGroups(userName, Arrays.asList(groupName));
    }

    @Override
    @SharkTransactional
    public void addUserToGroup(String userName, String groupName) throws UserNotFoundException, GroupNotFoundException {
        addUserToGroups(userName, Arrays.asList(groupName));
    }

    @SharkTransactional
    public void addUserToGroups(String userName, List<String> groups) throws GroupNotFoundException {
        if (groups == null || groups.isEmpty()) {
            log.warn("Nie podano grup");
            return;
        }
        Set<String> uniqueNames = new HashSet<>(groups);
        UserTransaction tx = sharkTxMgr.getUserTransaction();

        log.debug("tx2:" + tx);
        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        boolean groupExist;
        for (String userGroup : uniqueNames) {
            if (StringUtils.isBlank(userGroup)) {
                throw new IllegalArgumentException("Podana nazwa grupy jest pusta");
            }
            try {
                // Every engine call is wrapped separately, so the ServiceException message shows
                // which step failed.
                groupExist = uga.doesGroupExist(tx, userGroup);
            } catch (BaseException e) {
                throw new ServiceException("Nie udało się sprawdzić czy grupa istnieje", e);
            }
            if (!groupExist) {
                throw new GroupNotFoundException("Grupa o nazwie: " + userGroup + " nie istnieje");
            }
            boolean userBelongToGroup;
            try {
                userBelongToGroup = uga.doesUserBelongToGroup(tx, userGroup, userName);
            } catch (BaseException e) {
                throw new ServiceException("Nie udało się sprawdzić czy użytkownik należy do grupy", e);
            }
            if (!userBelongToGroup) {
                log.debug("Dodaje uzytkownika: " + userName + " do grupy: " + userGroup);
                try {
                    uga.addUserToGroup(tx, userGroup, userName);
                } catch (BaseException e) {
                    throw new ServiceException("Dodanie użytkownika do grupy nie powiodło się", e);
                }
            } else {
                log.warn("Nie dodaje uzytkownika: " + userName + " do grupy: " + userGroup + ", ponieważ już do niej należy");
            }
        }
    }

    @Override
    @Transactional
    public void activateUser(String userName)
    {
        if (userLimitExceeded()) {
            throw new ServiceException(new TooManyUsersException());
        }
        ars.deleteRedirectionsForUser(userName);

        User u = getUser(userName, false);
        u.setActive(true);
        dao.update(u);
    }

    @Override
    @Transactional
    public void deactivateUser(String userName)
    {
        removePositions(userName);
        removeDelegations(userName);
        removeSharedViews(userName);
        removeSharedReports(userName);
        removeSharedCalendars(userName);
        removeRights(userName);
        User u = getUser(userName);
        u.setGroups(null);
        u.setActive(false);
        dao.update(u);
    }

    /**
     * Deletes the "System" right entry for the login and the document protection entries whose
     * resource is the login.
     */
    private void removeRights(String userName)
    {
        Authorization.deleteRight("System", userName, false);
        DocumentProtectionService dps = SpringContext.getBean(DocumentProtectionService.class);
        dps.deleteByResource(userName, false);
    }

    private void removeSharedCalendars(String userName)
    {
        // Each of the following helpers runs a bulk HQL delete keyed by the login, using the
        // column name of the table concerned.
        Query q = qu.createQuery("delete from CalendarShareTable where shareUserId=:userName ");
        q.setParameter("userName", userName);
        q.executeUpdate();
    }

    private void removeSharedReports(String userName)
    {
        Query q = qu.createQuery("delete from ReportsProtectionTable where shareUserId=:userName ");
        q.setParameter("userName", userName);
        q.executeUpdate();
    }

    private void removeSharedViews(String userName)
    {
        Query q = qu.createQuery("delete from UserSearchViewProtectionTable where shareUserId=:userName ");
        q.setParameter("userName", userName);
        q.executeUpdate();
    }

    private void removeDelegations(String userName)
    {
        Query q = qu.createQuery("delete from UserDelegationsTable where sUser=:userName ");
        q.setParameter("userName", userName);
        q.executeUpdate();
    }

    @Override
    @Transactional
    public boolean isActive(String userName) throws UserNotFoundException
    {
        User u = getUser(userName,false);
        if (u == null)
        {
            throw new UserNotFoundException("Nie znaleziono użytkownika o loginie: "+userName);
        }
        if (u.isActive() != null && !u.isActive())
        {
            return false;
        }
        return true;
    }

    @Transactional
    public User getUser(Long id, String... joins)
    {
        return dao.get(id, joins);
    }

    @Transactional
    public UserGroup getGroup(Long id, String... joins) {
        return groupDao.get(id, joins);
    }

    @Override
    @Transactional
    public UserGroup getGroup(String name, String... joins) {
        return groupDao.findOneByProperty("name", name, joins);
    }

    @SharkTransactional
    public void createGroup(UserGroup group) throws GroupAlreadyExistException {
        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        try {
            boolean groupExist = uga.doesGroupExist(sharkTxMgr.getUserTransaction(), group.getName());
            if (groupExist) {
                throw new GroupAlreadyExistException("Grupa o nazwie: " + group.getName() + " już istnieje");
            }
            uga.createGroup(sharkTxMgr.getUserTransaction(), group.getName(), group.getDescription());
        } catch (BaseException e) {
            throw new ServiceException("Utworzenie grupy nie powiodło się.", e);
        }
    }

    @SharkTransactional
    public void deleteGroup(String groupName) throws GroupNotFoundException {
        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        UserTransaction x = sharkTxMgr.getUserTransaction();
        try {
            uga.removeGroup(x, groupName);
        } catch (BaseException e) {
            throw new ServiceException("Usunięcie grupy nie powiodło się.", e);
        }
    }

    @SharkTransactional
    public void updateGroup(UserGroup userGroup) throws GroupNotFoundException {
        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        try {
            uga.updateGroup(sharkTxMgr.getUserTransaction(), userGroup.getName(), userGroup.getDescription());
        } catch (BaseException e) {
            throw new ServiceException("Zmiana opisu grupy nie powiodła się.", e);
        }
    }

    @Transactional
    public User getUser(String userName, boolean onlyActive, String... joins)
    {
        return userFinder.findByUserName(userName, onlyActive, joins);
    }

    @Transactional
    public User getUser(Long id, boolean onlyActive, String... joins)
    {
        // Matches only a user whose id equals the given id and, when onlyActive is set, who is
        // active, fetching the given joins. Returns null when there is no match.
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.add(Restrictions.idEq(id));
        // Each given association path is fetched eagerly with a join.
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        if (onlyActive) {
            dc.add(Restrictions.eq("active", true));
        }
        // idEq matches at most one row, so the first element is the only possible match.
        List<User> users = userFinder.findByCriteria(dc);
        if (users.isEmpty())
        {
            return null;
        }
        return users.get(0);
    }

    @Transactional
    public void changeUserPassword(String userName, String password) throws UserNotFoundException
    {
        try
        {
            User user = getUser(userName, false);
            if (user == null)
                throw new UserNotFoundException("Brak użytkownika '" + userName + "' w systemie.");
            user.setPassword(MiscUtilities.passwordDigest(password));
            dao.update(user);
        }
        catch (RootException e)
        {
            // The RootException is logged here because the ServiceException thrown next carries
            // only a message.
            log.error(e.getMessage(), e);
            throw new ServiceException("Zmiana hasła użytkwonikowi zakończona niepowodzeniem");
        }
    }
}
