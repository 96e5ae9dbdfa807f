/*
 * Imports users with their groups, positions, all-process document views, rights and settings.
 * importConfiguration loads stored users once, then for each DTO keeps a stored user of the same
 * name or creates a new one. A new user gets a password, positions, missing document views and
 * rights, and every user is appended to the caller's importedUsers list, while only created ones
 * are audited. Names in the DTOs are resolved to ids through the lists of imported positions,
 * groups, document classes, links and views passed in, so those must be imported beforehand.
 * importSettings is a separate public step that rewrites defaultView references the same way.
 */
package com.valdador.pwfl.configuration.imports.user;

import static com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit.ElementType.USERS;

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
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoDocumentViewConverter;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUserSetting;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.right.ConfigurationImportSystemRights;
import com.valdador.pwfl.configuration.imports.workflow.process.ConfigurationImportProcessDocumentViews;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationImportUsers {

    @Autowired
    private UserFinder userFinder;
    @Autowired
    private UserService userService;
    @Autowired
    private StructureService structureService;
    @Autowired
    private UserSettingsService userSettingsService;
    @Autowired
    private ConfigurationImportSystemRights importRights;
    @Autowired
    private UserGroupFinder userGroupFinder;

    /**
     * importedUsers is an output parameter: results are appended to the caller's list rather than
     * returned. A null or empty usersDto leaves that list untouched.
     */
    public void importConfiguration(List<ConfigurationDtoUser> usersDto, String defaultUserPassword, String defaultGroup, List<Position> importedPositions, List<User> importedUsers,
                                    List<DocumentClass> importedDocClasses, List<UserGroup> importedGroups, ConfigurationTransferAudit importAudit) {
        List<User> usersInBase = getUsersFromBase();

        if (CollectionUtils.isNotEmpty(usersDto)) {

            // Views with a blank process definition id are loaded once before the loop.
            // importViewDocuments then narrows them per user to spot views that already exist.
            List<DocumentViewsTable> viewsForAllProcesses = DocumentViewsMethods.getAllDocumentViews().stream().filter(dv -> StringUtils.isBlank(dv.getProc_def_id())).collect(Collectors.toList());
            for (ConfigurationDtoUser userDto : usersDto) {

                User user = ConfigurationDtoUserConverter.convertToEntity(userDto);
                // The match is by exact user name against the users loaded at the start; users
                // created in this loop are not added to that list.
                Optional<User> userInBase = usersInBase.stream().filter(u -> u.getUserName().equals(userDto.getUserName())).findAny();

                if (userInBase.isPresent()) {
                    // overriding existing users is disabled
                    userDto.getMetadata().setCanBeOverride(false);

                    if (userDto.getMetadata().isCanBeOverride()) {

                        userInBase.get().setActive(user.isActive());
                        userInBase.get().setEmail(user.getEmail());
                        userInBase.get().setFirstName(user.getFirstName());
                        userInBase.get().setLastName(user.getLastName());
                        userInBase.get().setNumber(user.getNumber());
                        userInBase.get().setPassword(user.getPassword());
                        userService.updateUser(userInBase.get());
                        importedUsers.add(userInBase.get());
                        assignGroupsToExistUser(userDto, userInBase.get());
                        assignPositionToUser(userDto, userInBase.get(), importedPositions);

                        if (userInBase.get().isActive() != user.isActive()) {
                            if (!user.isActive())
                                userService.deactivateUser(userInBase.get().getUserName());
                            else
                                userService.activateUser(userInBase.get().getUserName());
                        }
                        importViewDocuments(userDto, viewsForAllProcesses, importedDocClasses);
                        importRights(userDto);
                    } else {
                        // A stored user with the same name is kept untouched and only reported
                        // back to the caller.
                        importedUsers.add(userInBase.get());
                    }
                } else {
                    try {
                        // A new user gets the group ids resolved from the DTO or the default
                        // group, and an empty list as the third argument. It is then reloaded with
                        // its groups, and later steps work on that reloaded entity.
                        userService.createUser(user, getGroupsIds(userDto, importedGroups, defaultGroup), new ArrayList<>());
                        user = userService.getUser(user.getUserName(), new String[]{"groups"});
                        importedUsers.add(user);

                        // When the DTO has a password, the reloaded user's stored password is
                        // kept. When the DTO password is blank, the default password is digested
                        // by hashPassword, so an empty DTO password with default P stores the
                        // digest of P.
                        String userPassword = StringUtils.isNotBlank(userDto.getPassword()) ? user.getPassword() : hashPassword(defaultUserPassword);
                        // The password is written with setPassword and then persisted by
                        // updateUser, so it is set after creation rather than through createUser.
                        setPassword(user, userPassword);
                        userService.updateUser(user);

                        assignPositionToUser(userDto, user, importedPositions);
                        importViewDocuments(userDto, viewsForAllProcesses, importedDocClasses);

                        importRights(userDto);
                        importAudit.addElement(USERS, user.getUserName());
                    } catch (UserAlreadyExistException | UserNotFoundException | GroupNotFoundException e) {
                        // Any of the three service exceptions aborts the whole import as an
                        // IllegalArgumentException wrapping the cause.
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
    }

    /**
     * Resolves group names to object ids. Each group listed in the DTO must be among
     * importedGroups, otherwise findFirst().get() throws NoSuchElementException; stored groups are
     * not consulted for these. Without DTO groups, the default group is looked up first among
     * imported groups, then by name through userGroupFinder. Example: no DTO groups and a default
     * "staff" known only to the finder gives a one-element list with that group's id, while a
     * blank or unknown default gives an empty list.
     */
    private List<Long> getGroupsIds(ConfigurationDtoUser userDto, List<UserGroup> importedGroups, String defaultGroup) {
        if (userDto.getUserGroups() != null && userDto.getUserGroups().getList().size() > 0) {
            List<String> userGroupsNames = userDto.getUserGroups().getList().stream().map(ConfigurationDtoGroup::getName).collect(Collectors.toList());
            return userGroupsNames.stream()
                       .map(dtoGroupName -> importedGroups.stream()
                                                    .filter(importedGroupName -> importedGroupName.getName().equals(dtoGroupName))
                                                    .findFirst().get().getObjectId())
                       .collect(Collectors.toList());
        } else if (StringUtils.isNotBlank(defaultGroup)) {

            Optional<UserGroup> importedGroup = importedGroups.stream().filter(group -> group.getName().equals(defaultGroup)).findFirst();
            if (importedGroup.isPresent()) {
                return Collections.singletonList(importedGroup.get().getObjectId());
            } else {
                UserGroup baseUserGroup = userGroupFinder.findByName(defaultGroup);
                if (baseUserGroup != null) {
                    return Collections.singletonList(baseUserGroup.getObjectId());
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Adds the user to every DTO group, then removes it from stored groups not in that list, and
     * refreshes userInBase's groups from a fresh load. Example: stored groups A and B with DTO
     * groups B and C leave the user in B and C. getUserGroups() is read without a null check, so
     * the DTO must carry a groups section.
     */
    private void assignGroupsToExistUser(ConfigurationDtoUser newUser, User userInBase) {
        List<String> newUserGroups = newUser.getUserGroups().getList().stream().map(ConfigurationDtoGroup::getName).collect(Collectors.toList());
        try {
            userService.addUserToGroups(newUser.getUserName(), newUserGroups);

            if (userInBase != null && CollectionUtils.isNotEmpty(userInBase.getGroups())) {
                List<String> oldGroups = userInBase.getGroups().stream().map(UserGroup::getName).collect(Collectors.toList());
                oldGroups.removeAll(newUserGroups);
                userService.removeUserFromGroups(newUser.getUserName(), oldGroups);
                userInBase.setGroups(userService.getUser(newUser.getUserName(), new String[]{"groups"}).getGroups());
            }
        } catch (UserNotFoundException | GroupNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Existing positions are detached first, even when the DTO positions section is absent or not
     * selected, so such a user ends up with none. Each selected symbol must exist in
     * importedPositions. A missing symbol throws IllegalArgumentException after earlier symbols
     * have already been added.
     */
    private void assignPositionToUser(ConfigurationDtoUser newUser, User user, List<Position> importedPositions) {
        if (user != null && CollectionUtils.isNotEmpty(user.getPositions()))
            structureService.detachAllPositions(newUser.getUserName());
        if (newUser.getPositions() != null && newUser.getPositions().getMetadata().isSelected()) {
            List<String> newUserPositions = newUser.getPositions().getList().stream().map(ConfigurationDtoPosition::getSymbol).collect(Collectors.toList());
            newUserPositions.forEach(p -> {
                Optional<Position> pos = importedPositions.stream().filter(ip -> ip.getSymbol().equals(p)).findFirst();
                if (pos.isPresent())
                    structureService.addPositionToUser(newUser.getUserName(), pos.get().getId());
                else
                    throw new IllegalArgumentException("Position " + p + "not exist in imported positions");
            });
            // Reloads the user's positions so the passed entity reflects what the structure
            // service now holds.
            if (user != null)
                user.setPositions(userService.getUser(newUser.getUserName(), new String[]{"positions"}).getPositions());
        }
    }

    /**
     * Groups are joined in the same query, and DISTINCT_ROOT_ENTITY collapses the repeated user
     * rows the join produces for users in several groups.
     */
    public List<User> getUsersFromBase() {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.setFetchMode("groups", FetchMode.JOIN);
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        return userFinder.findByCriteria(dc, null, null, false);
    }

    /**
     * Writes the field named password, declared on the user's runtime class, directly by
     * reflection. Any failure, including a missing field, becomes an IllegalStateException with a
     * fixed message.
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
     * Only a setting named defaultView is rewritten; every other setting is stored with its value
     * unchanged. A defaultView whose docclass_, link_ or myview_ target cannot be resolved is left
     * out of the saved map entirely. Settings are written in one call at the end, and only when
     * the section is present, selected and non-empty.
     */
    public void importSettings(ConfigurationDtoUser userDto, List<DocumentClass> importedDocClasses, List<Link> importedLinks, List<UserSearchViewTable> importedViews) {
        if (userDto.getSettings() != null && userDto.getSettings().getMetadata().isSelected() && userDto.getSettings().getList().size() > 0) {
            Map<String, String> settings = new HashMap<>();
            for (ConfigurationDtoUserSetting setting : userDto.getSettings().getList()) {
                String value = setting.getFieldValue();

                if (setting.getFieldName().equals("defaultView")) {

                    if (setting.getFieldValue().startsWith("docclass_")) {
                        // Example: docclass_Invoices, with an imported document class Invoices of
                        // id 7, becomes docclass_7.
                        String docClassName = setting.getFieldValue().replace("docclass_", "");
                        Optional<DocumentClass> docClass = importedDocClasses.stream().filter(dc -> dc.getName().equals(docClassName)).findFirst();
                        if (docClass.isPresent())
                            value = "docclass_" + docClass.get().getId().toString();
                        else
                            continue;
                    } else if (setting.getFieldValue().startsWith("link_")) {
                        String linkName = setting.getFieldValue().replace("link_", "");
                        Optional<Link> link = importedLinks.stream().filter(l -> l.getName().equals(linkName)).findFirst();
                        if (link.isPresent())
                            value = "link_" + link.get().getId().toString();
                        else
                            continue;
                    } else if (setting.getFieldValue().startsWith("myview_")) {
                        String viewName = setting.getFieldValue().replace("myview_", "");
                        // A view qualifies when its name matches and it is either public or owned
                        // by this user. Zero matches or several matches both drop the setting.
                        List<UserSearchViewTable> views = importedViews.stream().filter(v -> (v.getViewName().equals(viewName)) && (v.getAccessLevel().equals(ConfigurationDtoView.ACCESS_LEVEL_PUBLIC) || v.getUserName().equals(userDto.getUserName()))).collect(Collectors.toList());
                        if (views.size() == 1)
                            value = "myview_" + views.get(0).getId().toString();
                        else
                            continue;
                    }
                }
                settings.put(setting.getFieldName(), value);
            }

            userSettingsService.setUserSetting(userDto.getUserName(), settings);
        }
    }

    private void importViewDocuments(ConfigurationDtoUser userDto, List<DocumentViewsTable> viewsForAllProcesses, List<DocumentClass> importedDocClasses) {
        if (userDto.getDocumentViews() != null && userDto.getDocumentViews().getMetadata().isSelected() && userDto.getDocumentViews().getList().size() > 0) {
            // Only this user's all-process views are searched, comparing user_id against the DTO's
            // user name.
            List<DocumentViewsTable> userViewsForAllProcesses = viewsForAllProcesses.stream().filter(uv -> uv.getUser_id().equals(userDto.getUserName())).collect(Collectors.toList());
            for (ConfigurationDtoDocumentView viewDto : userDto.getDocumentViews().getList()) {
                Optional<DocumentViewsTable> documentViewInBase = ConfigurationImportProcessDocumentViews.findDocumentView(viewDto, userViewsForAllProcesses, importedDocClasses);

                // A matching existing view is left as it is; only views not found are converted
                // and added.
                if (documentViewInBase.isPresent()) {
                    viewDto.getMetadata().setCanBeOverride(false);

                    if (viewDto.getMetadata().isCanBeOverride()) {

                    }
                } else {
                    DocumentViewsTable view = ConfigurationDtoDocumentViewConverter.convertToEntity(viewDto, importedDocClasses);
                    DocumentViewsMethods.addDocumentView(view);
                }
            }
        }
    }

    /**
     * Hands the whole list to the shared rights importer, but only when the section is present,
     * non-empty and selected.
     */
    private void importRights(ConfigurationDtoUser userDto) {
        if (userDto.getRights() != null && userDto.getRights().getList().size() > 0 && userDto.getRights().getMetadata().isSelected())
            importRights.importRights(userDto.getRights().getList());
    }

    @SneakyThrows
    private String hashPassword(String rawPassword) {
        return MiscUtilities.passwordDigest(rawPassword);
    }
}
