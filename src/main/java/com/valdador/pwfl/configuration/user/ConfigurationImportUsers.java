/*
 * Brings users described by configuration DTOs into the user store, creating any whose user name
 * is not already in the database. importConfiguration loads the stored users and groups once, then
 * walks the DTO list: a new user is created with group ids resolved by name, reloaded, given a
 * password, and then gets positions, document views and rights attached in that order. Existing
 * users are not created again but still go into the caller's importedUsers list, and only created
 * users are recorded in the audit. The caller owns the imported lists (positions, document
 * classes, groups), and they must already hold this import's saved entities because lookups go by
 * name or symbol. importSettings is a separate entry point that rewrites a user's default view
 * reference from a name to the id of the imported target.
 */
package com.valdador.pwfl.configuration.user;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.user.ConfigurationDtoUserConverter;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUserSetting;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.right.ConfigurationImportSystemRights;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoDocumentViewConverter;
import com.valdador.pwfl.configuration.imports.workflow.process.ConfigurationImportProcessDocumentViews;
import com.valdador.pwfl.view.ViewAccessLevel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.utilities.MiscUtilities;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed singleton; it holds no state of its own between calls, so every import works only
 * from its arguments and the injected services.
 */
@Component
public class ConfigurationImportUsers {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportUsers.class);

    @Autowired
    private UserFinder userFinder;

    @Autowired
    private UserService userService;

    @Autowired
    private StructureService structureService;

    @Autowired
    private UserSettingsService userSettingsService;

    /**
     * Applies a user's rights section; it is used by importRights below only when that section is
     * selected and non-empty.
     */
    @Autowired
    private ConfigurationImportSystemRights importRights;

    @Autowired
    private UserGroupFinder userGroupFinder;


    /**
     * Mutates importedUsers by appending each handled user and importAudit by adding created ones.
     * A checked failure while creating one user stops the loop with IllegalArgumentException, and
     * users handled before it stay created.
     */
    public void importConfiguration(List<ConfigurationDtoUser> usersDto, String defaultUserPassword, String defaultGroup,
                                    List<Position> importedPositions, List<User> importedUsers, List<DocumentClass> importedDocClasses, List<UserGroup> importedGroups,
                                    ConfigurationTransferAudit importAudit) {

        List<User> usersInBase = getUsersFromBase();
        List<UserGroup> groupsInBase = userGroupFinder.getAll();
        // The list from getAll is extended in place so group names from this import can be
        // resolved. If a name exists both in the database and in importedGroups, the stored group
        // comes first and wins every findFirst lookup in getGroupsIds.
        groupsInBase.addAll(importedGroups);

        // The process-independent document views are read once here, before the loop, and that
        // snapshot is shared by every user; views added while importing one user are not in it.
        if (CollectionUtils.isNotEmpty(usersDto)) {

            // views not bound to any process
            List<DocumentViewsTable> viewsForAllProcesses = DocumentViewsMethods.getAllDocumentViews().stream()
                    .filter(dv -> StringUtils.isBlank(dv.getProc_def_id())).collect(Collectors.toList());


            for (ConfigurationDtoUser userDto : usersDto) {
                User user = ConfigurationDtoUserConverter.convertToEntity(userDto);
                // The match is an exact, case-sensitive equals on user name against the snapshot
                // taken at the start, so two DTOs with the same name both take the create path.
                Optional<User> userInBase = usersInBase.stream().filter(u -> u.getUserName().equals(userDto.getUserName())).findAny();

                // A user whose name is already stored is not created again.
                if (userInBase.isPresent()) {
                    userDto.getMetadata().setCanBeOverride(false);
                    if (userDto.getMetadata().isCanBeOverride()) {

                        userInBase.get().setActive(user.isActive());
                        userInBase.get().setEmail(user.getEmail());
                        userInBase.get().setFirstName(user.getFirstName());
                        userInBase.get().setLastName(user.getLastName());
                        userInBase.get().setNumber(user.getNumber());
                        userInBase.get().setPassword(user.getPassword());
                        userInBase.get().setAnonymous(user.isAnonymous());

                        userService.updateUser(userInBase.get());

                        log.trace("[CONFIG TRANSFER] User {} updated", userDto.getUserName());

                        importedUsers.add(userInBase.get());

                        assignGroupsToExistUser(userDto, userInBase.get());
                        assignPositionToUser(userDto, userInBase.get(), importedPositions);

                        if (userInBase.get().isActive() != user.isActive()) {
                            if (!user.isActive()) {
                                userService.deactivateUser(userInBase.get().getUserName());
                            } else {
                                userService.activateUser(userInBase.get().getUserName());
                            }

                        }

                        // import ViewDocuments
                        importViewDocuments(userDto, viewsForAllProcesses, importedDocClasses);
                        importRights(userDto);
                    } else {
                        importedUsers.add(userInBase.get());
                    }
                } else {
                    try {
                        // Group ids come from getGroupsIds; when that returns an empty list the
                        // user is created with no groups. The third argument is an empty list of a
                        // raw type.
                        userService.createUser(user, getGroupsIds(userDto, groupsInBase, defaultGroup), new ArrayList());
                        log.trace("[CONFIG TRANSFER] User {} created", userDto.getUserName());
                        // The user is reloaded with its groups so the following steps and
                        // importedUsers work on the persisted entity rather than the converted DTO
                        // copy.
                        user = userService.getUser(user.getUserName(), "groups");
                        importedUsers.add(user);

                        // A password in the DTO is taken from the converted entity as it stands; a
                        // blank one means the hashed defaultUserPassword is used. For example, an
                        // empty DTO password and a default of "secret" store
                        // passwordDigest("secret").
                        String userPassword = StringUtils.isNotBlank(userDto.getPassword()) ? user.getPassword() :
                                hashPassword(defaultUserPassword);
                        // The reloaded entity is written through reflection and then saved by
                        // updateUser on the next line; the password is never passed to createUser.
                        setPassword(user, userPassword);

                        userService.updateUser(user);

                        assignPositionToUser(userDto, user, importedPositions);
                        // import ViewDocuments
                        importViewDocuments(userDto, viewsForAllProcesses, importedDocClasses);
                        importRights(userDto);

                        // Only newly created users are audited; existing ones are skipped here.
                        importAudit.addElement(ConfigurationTransferAudit.ElementType.USERS, user.getUserName());

                    } catch (UserAlreadyExistException | UserNotFoundException | GroupNotFoundException e) {
                        // The three checked exceptions are wrapped as the unchecked
                        // IllegalArgumentException, which ends the whole import.
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
    }

    /**
     * Resolves ids by group name. For example, with selected groups A and X and only A known, the
     * result is [id of A]; with only X selected, nothing matches and the default group's id is
     * returned; if the default name is also unknown the list is empty. Unknown names are skipped
     * without error.
     */
    private List<Long> getGroupsIds(ConfigurationDtoUser userDto, List<UserGroup> allGroups, String defaultGroupName) {

        if (userDto.getUserGroups().getOnlySelectedElements().size() > 0) {

            List<String> userGroupsNames = userDto.getUserGroups().getOnlySelectedElements().stream()
                    .map(ConfigurationDtoGroup::getName).collect(Collectors.toList());

            List<Long> groupsIds = new ArrayList<>();
            for (String dtoGroupName : userGroupsNames) {

                Optional<UserGroup> group = allGroups.stream()
                        .filter(importedGroupName -> importedGroupName.getName().equals(dtoGroupName)).findFirst();

                if (group.isPresent()) {
                    groupsIds.add(group.get().getObjectId());
                }
            }

            if (groupsIds.size() > 0) {
                return groupsIds;
            }
        }

        // if don't have user groups or don't find it - set group from parameters
        Optional<UserGroup> defaultGroup = allGroups.stream()
                .filter(group -> group.getName().equals(defaultGroupName)).findFirst();

        if (defaultGroup.isPresent()) {
            return Collections.singletonList(defaultGroup.get().getObjectId());
        }

        return new ArrayList<>();
    }


    /**
     * Adds the user to every group in the DTO list (getList, not only selected elements) before
     * removing it from stored groups missing from that list. For example, old groups {A, B} and
     * new {B, C} mean C and B are added, then A is removed. The entity's groups are reloaded so it
     * matches the database afterwards.
     */
    private void assignGroupsToExistUser(ConfigurationDtoUser newUser, User userInBase) {
        List<String> newUserGroups = newUser.getUserGroups().getList().stream()
                .map(ConfigurationDtoGroup::getName).collect(Collectors.toList());
        try {
            userService.addUserToGroups(newUser.getUserName(), newUserGroups);
            log.trace("[CONFIG TRANSFER] User {} assigned to groups {}", newUser.getUserName(), String.join(",", newUserGroups));

            if (userInBase != null && CollectionUtils.isNotEmpty(userInBase.getGroups())) {
                List<String> oldGroups = userInBase.getGroups().stream().map(UserGroup::getName).collect(Collectors.toList());
                oldGroups.removeAll(newUserGroups);

                userService.removeUserFromGroups(newUser.getUserName(), oldGroups);
                log.trace("[CONFIG TRANSFER] User {} has been disconnected from groups {}", newUser.getUserName(), String.join(",", oldGroups));

                userInBase.setGroups(userService.getUser(newUser.getUserName(), "groups").getGroups());
            }

        } catch (UserNotFoundException | GroupNotFoundException e) {
            // Unknown user or group names from the service become IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * All current positions are detached first when the entity lists any, even if the DTO's
     * positions section is not selected. Each symbol must exist in importedPositions, otherwise
     * IllegalArgumentException is thrown; positions added before the failing symbol stay attached.
     */
    private void assignPositionToUser(ConfigurationDtoUser newUser, User user, List<Position> importedPositions) {
        if (user != null && CollectionUtils.isNotEmpty(user.getPositions())) {
            structureService.detachAllPositions(newUser.getUserName());
        }

        if (newUser.getPositions() != null && newUser.getPositions().getMetadata().isSelected()) {


            List<String> newUserPositions = newUser.getPositions().getList().stream()
                    .map(ConfigurationDtoPosition::getSymbol).collect(Collectors.toList());

            newUserPositions.forEach(p -> {

                Optional<Position> pos = importedPositions.stream().filter(ip -> ip.getSymbol().equals(p)).findFirst();

                if (pos.isPresent()) {
                    structureService.addPositionToUser(newUser.getUserName(), pos.get().getId());
                    log.trace("[CONFIG TRANSFER] User {} assigned to positions {}", newUser.getUserName(), String.join(",", pos.get().getName()));
                } else {
                    throw new IllegalArgumentException("Position " + p + " not exist in imported positions");
                }
            });
            if (user != null) {
                // Reloading keeps the passed entity's positions in line with what was just stored.
                user.setPositions(userService.getUser(newUser.getUserName(), "positions").getPositions());
            }
        }
    }

    /**
     * Fetching groups by join returns one row per user-group pair; DISTINCT_ROOT_ENTITY collapses
     * them so each User appears once with its groups loaded.
     */
    public List<User> getUsersFromBase() {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.setFetchMode("groups", FetchMode.JOIN);
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        return userFinder.findByCriteria(dc, null, null, false);
    }

    /**
     * getDeclaredField looks only at the exact runtime class, not its superclasses. Any failure
     * becomes IllegalStateException with a fixed message, and the original exception is not
     * attached.
     */
    private void setPassword(User user, String password) {
        try {
            Field pass = user.getClass().getDeclaredField("password");
            pass.setAccessible(true);
            pass.set(user, password);
        } catch (Exception e) {
            throw new IllegalStateException("Change user password error");
        }
    }

    /**
     * Only runs when the settings section is present, selected and non-empty. Every setting is
     * copied as is except defaultView, whose value is mapped from a name to an id. A defaultView
     * that cannot be resolved is left out of the map rather than stored with a stale name. If a
     * field name repeats, the later value replaces the earlier one in the map.
     */
    public void importSettings(ConfigurationDtoUser userDto, List<DocumentClass> importedDocClasses, List<Link> importedLinks,
                               List<UserSearchViewTable> importedViews) {

        if (userDto.getSettings() != null && userDto.getSettings().getMetadata().isSelected() &&
                userDto.getSettings().getList().size() > 0) {

            Map<String, String> settings = new HashMap<>();
            for (ConfigurationDtoUserSetting setting : userDto.getSettings().getList()) {
                String value = setting.getFieldValue();

                // change name to id
                if (setting.getFieldName().equals("defaultView")) {

                    if (setting.getFieldValue().startsWith("docclass_")) {
                        // For example, "docclass_Invoices" with an imported class Invoices whose
                        // id is 42 becomes "docclass_42".
                        String docClassName = setting.getFieldValue().replace("docclass_", "");
                        Optional<DocumentClass> docClass = importedDocClasses.stream().filter(dc -> dc.getName().equals(docClassName)).findFirst();
                        if (docClass.isPresent()) {
                            value = "docclass_" + docClass.get().getId().toString();
                        } else {
                            continue;
                        }
                    } else if (setting.getFieldValue().startsWith("link_")) {
                        String linkName = setting.getFieldValue().replace("link_", "");
                        Optional<Link> link = importedLinks.stream().filter(l -> l.getName().equals(linkName)).findFirst();

                        if (link.isPresent()) {
                            value = "link_" + link.get().getId().toString();
                        } else {
                            continue;
                        }
                    } else if (setting.getFieldValue().startsWith("myview_")) {
                        String viewName = setting.getFieldValue().replace("myview_", "");
                        List<UserSearchViewTable> views = importedViews.stream().filter(
                                v -> v.getViewName().equals(viewName)
                                        && (v.getAccessLevel().equals(ViewAccessLevel.PUBLIC)
                                        || v.getUserName().equals(userDto.getUserName())))
                                .collect(Collectors.toList());

                        // The view name must match exactly one view that is either public or owned
                        // by this user; zero or several matches drop the setting.
                        if (views.size() == 1) {
                            value = "myview_" + views.get(0).getId().toString();
                        } else {
                            continue;
                        }
                    }
                }
                settings.put(setting.getFieldName(), value);
            }

            // All resolved settings for the user are passed in one call.
            userSettingsService.setUserSetting(userDto.getUserName(), settings);
            log.trace("[CONFIG TRANSFER] User {} settings added", userDto.getUserName());
        }
    }

    /**
     * Only views belonging to this user are searched for an existing match. A view found there is
     * left unchanged, and only views not found are converted against importedDocClasses and
     * stored.
     */
    private void importViewDocuments(ConfigurationDtoUser userDto, List<DocumentViewsTable> viewsForAllProcesses,
                                     List<DocumentClass> importedDocClasses) {

        if (userDto.getDocumentViews() != null && userDto.getDocumentViews().getMetadata().isSelected() &&
                userDto.getDocumentViews().getList().size() > 0) {

            List<DocumentViewsTable> userViewsForAllProcesses = viewsForAllProcesses.stream()
                    .filter(uv -> uv.getUser_id().equals(userDto.getUserName())).collect(Collectors.toList());

            for (ConfigurationDtoDocumentView viewDto : userDto.getDocumentViews().getList()) {

                // A new ConfigurationImportProcessDocumentViews helper is built for every view
                // DTO.
                Optional<DocumentViewsTable> documentViewInBase = new ConfigurationImportProcessDocumentViews()
                        .findDocumentView(viewDto, userViewsForAllProcesses, importedDocClasses);

                if (documentViewInBase.isPresent()) {
                    viewDto.getMetadata().setCanBeOverride(false);
                    if (viewDto.getMetadata().isCanBeOverride()) {
                        // TODO: Implement
                    }
                } else {
                    DocumentViewsTable view = ConfigurationDtoDocumentViewConverter.convertToEntity(viewDto, importedDocClasses);
                    DocumentViewsMethods.addDocumentView(view);
                    log.trace("[CONFIG TRANSFER] User {} document view {} added", userDto.getUserName(), view.getDocument_view_name());
                }
            }
        }
    }

    /**
     * The null check comes first because the other two conditions read the rights section.
     */
    private void importRights(ConfigurationDtoUser userDto) {
        if (userDto.getRights() != null && userDto.getRights().getList().size() > 0 &&
                userDto.getRights().getMetadata().isSelected()) {
            importRights.importRights(userDto.getRights().getList());
        }
    }

    /**
     * SneakyThrows lets a checked exception from passwordDigest pass through without being
     * declared, so it ends the import.
     */
    @SneakyThrows
    private String hashPassword(String rawPassword) {
        return MiscUtilities.passwordDigest(rawPassword);
    }

}
