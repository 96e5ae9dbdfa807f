/*
 * Imports a transferred configuration tree into the system, module by module. Every public entry
 * point ends in importConfigurationWithResults, which checks the default password, collects
 * removed elements as warnings, validates the tree and snapshots existing users and groups before
 * calling importConfig. importConfig runs the module importers inside a TransactionWrapper
 * Hibernate transaction, in a fixed order where later importers take the entity lists that earlier
 * ones return. On failure it writes a failed audit entry and rethrows, and the caller then
 * restores users and groups from the snapshot. Plugins are imported one at a time, each with its
 * own audit entry.
 */
package com.valdador.pwfl.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.plugin.framework.MigratedPlugin;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.configuration.archive.ConfigurationImportDevices;
import com.valdador.pwfl.configuration.archive.ConfigurationImportDirectories;
import com.valdador.pwfl.configuration.archive.ConfigurationImportDocumentClasses;
import com.valdador.pwfl.configuration.imports.archive.ConfigurationImportLinks;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.ConfigurationImportCalendars;
import com.valdador.pwfl.configuration.dashboard.ConfigurationImportDashboards;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.plugins.PluginConfigurationService;
import com.valdador.pwfl.configuration.scheduledTasks.ConfigurationImportScheduledTasks;
import com.valdador.pwfl.configuration.structure.ConfigurationImportOrgUnits;
import com.valdador.pwfl.configuration.structure.ConfigurationImportPositions;
import com.valdador.pwfl.configuration.translations.ConfigurationImportTranslations;
import com.valdador.pwfl.configuration.user.ConfigurationImportDomains;
import com.valdador.pwfl.configuration.user.ConfigurationImportGlobalPasswordPolicy;
import com.valdador.pwfl.configuration.user.ConfigurationImportGroups;
import com.valdador.pwfl.configuration.user.ConfigurationImportPasswordPolicies;
import com.valdador.pwfl.configuration.user.ConfigurationImportPasswordPolicyAssignments;
import com.valdador.pwfl.configuration.user.ConfigurationImportUsers;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationException;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorBase;
import com.valdador.pwfl.configuration.validators.imports.ConfigurationImportValidator;
import com.valdador.pwfl.configuration.imports.view.ConfigurationImportViews;
import com.valdador.pwfl.configuration.imports.workflow.process.ConfigurationImportProcess;
import com.valdador.pwfl.configuration.workflow.substitution.ConfigurationImportSubstitutions;
import com.valdador.pwfl.favourites.configurationTransfer.ConfigurationImporterFavourites;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewFetchType;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.web.util.SessionUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service bean registered under ConfigurationImportService. The injected module importers are
 * called only from importConfig, and their order there matters because positions, org units,
 * document classes, links, users and views are passed from one importer to the next.
 */
@Service
@Provides(ConfigurationImportService.class)
public class ConfigurationImportServiceImpl extends ConfigurationTransferServiceBase implements ConfigurationImportService {

    /**
     * Records import failures, migrated plugins that are skipped, and a trace line for each plugin
     * imported.
     */
    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportServiceImpl.class);

    /**
     * Besides importing groups, gives the database snapshot of groups used for rollback and again
     * when views are imported.
     */
    @Autowired
    private ConfigurationImportGroups importGroups;
    @Autowired
    private ConfigurationImportDomains importDomains;
    @Autowired
    private ConfigurationImportPositions importPositions;
    @Autowired
    private ConfigurationImportOrgUnits importOrgUnits;
    /**
     * Used four ways: the pre-import snapshot of users, the user import itself, a fresh read of
     * users for views, and a second pass that imports per-user settings.
     */
    @Autowired
    private ConfigurationImportUsers importUsers;
    @Autowired
    private ConfigurationImportDevices importDevices;
    @Autowired
    private ConfigurationImportDirectories importDirectories;
    @Autowired
    private ConfigurationImportDocumentClasses importDocClasses;
    @Autowired
    private ConfigurationImportLinks importLinks;
    @Autowired
    private ConfigurationImportProcess importProcesses;
    @Autowired
    private ConfigurationImportSubstitutions importSubstitutions;
    @Autowired
    private ConfigurationImportViews importViews;
    @Autowired
    private ConfigurationImportDashboards importDashboards;
    @Autowired
    private ConfigurationImporterFavourites configurationImporterFavourites;
    /**
     * Used only by rollbackUsersAndGroups to restore or remove users and groups after a failed
     * import.
     */
    @Autowired
    private UserService userService;
    /**
     * Sorts the selected plugins into import order and imports each plugin's configuration.
     */
    @Autowired
    private PluginConfigurationService pluginConfigurationService;
    @Autowired
    private ConfigurationImportScheduledTasks importScheduledTasks;
    @Autowired
    private ConfigurationImportTranslations importTranslations;
    @Autowired
    private ConfigurationImportPasswordPolicies importPasswordPolicies;
    @Autowired
    private ConfigurationImportGlobalPasswordPolicy importGlobalPasswordPolicies;
    @Autowired
    private ConfigurationImportPasswordPolicyAssignments importPasswordPolicyAssignments;
    /**
     * Builds the localized message thrown when a plugin import fails.
     */
    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private ViewService viewService;
    @Autowired
    private ConfigurationImportCalendars importCalendars;
    
    /**
     * Discards the returned result, so the warnings about removed elements never reach the caller.
     * Exceptions still propagate unchanged.
     */
    @Override
    public void importConfiguration(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup, boolean deactivateScheduledTasks) {
        importConfigurationWithResults(config, defaultUserPassword, defaultGroup, deactivateScheduledTasks);
    }

    /**
     * Imports configuration for each module selected in metadata
     * @param config ConfigurationDtoRoot object
     * @param defaultUserPassword default user password, will be set if no password specified in user module configuration node
     * @param defaultGroup default user's group name, will be used if no group specified in user module configuration node
     * @param deactivateScheduledTasks indicate if scheduled tasks should be activated or inactivated during import
     * @return import result object containing warnings list
    */
    @Override
    public ConfigurationTransferResult importConfigurationWithResults(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup, boolean deactivateScheduledTasks) {
        // Result object to return list of warnings after import
        ConfigurationTransferResult configurationTransferResult = new ConfigurationTransferResult();

        // Runs before elements are removed or validated and before any database read. A missing
        // required default password therefore fails at once with InvalidParameterException.
        validDefaultUserPassword(config, defaultUserPassword);

        // return removed elements as warnings
        configurationTransferResult.setWarnings(removeUnnecessaryElements(config));

        // perform record validation for each module
        ConfigurationTransferValidatorBase validationResult = new ConfigurationImportValidator().validate(config);
        // Validation failure aborts before the snapshot or any write, so nothing needs rolling
        // back at this point.
        if (!validationResult.success()) {
            throw new ConfigurationTransferValidationException(validationResult.getErrors());
        }

        // remember user, group
        List<UserGroup> oldGroups = importGroups.getGroupsFromBase();
        List<User> oldUsers = importUsers.getUsersFromBase();
        List<UserGroup> importedGroups = new ArrayList<>();
        List<User> importedUsers = new ArrayList<>();
        // import configuration
        try {
            // If rollbackUsersAndGroups throws its own IllegalArgumentException, that exception
            // propagates instead of the original import error.
            importConfig(config, defaultUserPassword, defaultGroup, importedGroups, importedUsers, deactivateScheduledTasks);
        } catch (Exception e) {
            log.error("import structure error: ", e);
            rollbackUsersAndGroups(oldUsers, importedUsers, oldGroups, importedGroups);
            throw e;
        }

        return configurationTransferResult;
    }

    /**
     * The three-argument overloads pass true for deactivateScheduledTasks.
     */
    @Override
    public void importConfiguration(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup) {
        this.importConfiguration(config, defaultUserPassword, defaultGroup, true);
    }

    @Override
    public ConfigurationTransferResult importConfigurationWithResults(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup) {
        return importConfigurationWithResults(config, defaultUserPassword, defaultGroup, true);
    }

    /**
     * Needs a non-blank default only when the users node is present and selected and at least one
     * selected user has a blank password. Example: a blank default with two selected users, one
     * with password "x" and one with none, makes anyMatch true and throws. If every selected user
     * has a password, a blank default is accepted.
     */
    private void validDefaultUserPassword(ConfigurationDtoRoot config, String defaultUserPassword) {
        if(StringUtils.isBlank(defaultUserPassword) && config.getUsers() != null && config.getUsers().getMetadata().isSelected()) {
            List<ConfigurationDtoUser> selectedUsers = config.getUsers().getOnlySelectedElements();
            if(selectedUsers.size() > 0) {
                boolean defaultPasswordRequired = selectedUsers.stream()
                        .anyMatch(u -> u.getMetadata().isSelected() && StringUtils.isBlank(u.getPassword()));

                if(defaultPasswordRequired)
                    throw new InvalidParameterException("Invalid defaultUserPassword parameter");
            }
        }
    }

    /**
     * Does nothing when config is null or its root is unselected. Each module is guarded by
     * shouldImport, which needs the node present and selected, and everything inside the lambda
     * runs through TransactionWrapper's Hibernate transaction.
     */
    private void importConfig(ConfigurationDtoRoot config, String defaultUserPassword, String defaultGroup, List<UserGroup> importedGroups, List<User> importedUsers, boolean deactivateScheduledTasks) {
        if (config != null && config.getMetadata().isSelected()) {
            // Taken before the transaction starts, so the audited duration covers the whole
            // import, whether it succeeds or fails.
            Date systemConfigImportStartDate = new Date();
            try {

                // Shared by every module importer to collect audit parameters. Those parameters
                // are logged only on success; a failure logs an empty map.
                ConfigurationTransferAudit importAudit = new ConfigurationTransferAudit();

                TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) connection -> {
                    // Groups go first. This fills importedGroups before users are imported and
                    // before any later step can fail, so rollback sees every imported group.
                    if(shouldImport(config.getGroups())) {
                        importGroups.importConfiguration(config.getGroups().getOnlySelectedElements(), importedGroups, importAudit);
                    }
                    if(shouldImport(config.getDomains())) {
                        importDomains.importConfiguration(config.getDomains().getOnlySelectedElements(), importAudit);
                    }

                    // Positions and org units are imported in two passes: first the entities, then
                    // the relationships. Each side's relationships refer to entities of the other
                    // type, which must already exist. The lists start empty, so the relationship
                    // passes and the user import get empty lists when a module is unselected.
                    List<Position> importedPositions = new ArrayList<>();
                    if(shouldImport(config.getStructure())) {
                        if(shouldImport(config.getStructure().getPositions())) {
                            importedPositions = importPositions.importConfiguration(
                                    config.getStructure().getPositions().getOnlySelectedElements(), importAudit);
                        }

                        List<OrganizationalUnit> importedOrgUnits = new ArrayList<>();
                        if(shouldImport(config.getStructure().getOrgunits())) {
                            importedOrgUnits = importOrgUnits.importConfiguration(
                                    config.getStructure().getOrgunits().getOnlySelectedElements(), importAudit);
                        }

                        // Second pass. It runs only after both entity imports, so each side can
                        // link to what the other produced.
                        if(shouldImport(config.getStructure().getPositions())) {
                            importPositions.importRelationships(
                                    config.getStructure().getPositions().getOnlySelectedElements(), importedPositions, importedOrgUnits);
                        }
                        if(shouldImport(config.getStructure().getOrgunits())) {
                            importOrgUnits.importRelationships(
                                    config.getStructure().getOrgunits().getOnlySelectedElements(), importedOrgUnits, importedPositions);
                        }
                    }

                    // Declared outside the archive block because users, processes and user
                    // settings take them even when the archive is unselected, in which case they
                    // stay empty.
                    List<DocumentClass> importedDocClasses = new ArrayList<>();
                    List<Link> importedLinks = new ArrayList<>();
                    if(shouldImport(config.getArchive())) {
                        // Devices feed directories and directories feed document classes. Each
                        // step receives the previous step's result, or an empty list if that step
                        // was skipped.
                        List<Device> importedDevices = new ArrayList<>();
                        if(shouldImport(config.getArchive().getDevices())) {
                            importedDevices = importDevices.importConfiguration(
                                    config.getArchive().getDevices().getOnlySelectedElements(), importAudit);
                        }

                        List<Directory> importedDirs = new ArrayList<>();
                        if(shouldImport(config.getArchive().getDirectories())) {
                            importedDirs = importDirectories.importConfiguration(
                                    config.getArchive().getDirectories().getOnlySelectedElements(), importedDevices, importAudit);
                        }

                        if(shouldImport(config.getArchive().getDocClasses())) {
                            importedDocClasses = importDocClasses.importConfiguration(
                                    config.getArchive().getDocClasses().getOnlySelectedElements(), importedDirs, importAudit);
                        }

                        // Links take no other archive list. They are kept for the later
                        // user-settings pass.
                        if(shouldImport(config.getArchive().getLinks())) {
                            importedLinks = importLinks.importConfiguration(
                                    config.getArchive().getLinks().getOnlySelectedElements(), importAudit);
                        }
                    }

                    // Users follow groups, positions and document classes because the importer
                    // takes those lists. It appends to importedUsers, which substitutions and
                    // rollback then read.
                    if(shouldImport(config.getUsers())) {
                        importUsers.importConfiguration(
                                config.getUsers().getOnlySelectedElements(), defaultUserPassword, defaultGroup,
                                importedPositions, importedUsers, importedDocClasses, importedGroups, importAudit);
                    }

                    if(shouldImport(config.getWorkflow())) {
                        if(shouldImport(config.getWorkflow().getProcesses())) {
                            importProcesses.importConfiguration(
                                    config.getWorkflow().getProcesses().getOnlySelectedElements(), importedDocClasses, importAudit);
                        }

                        // Unlike the other calls, this passes the whole substitutions node rather
                        // than getOnlySelectedElements, along with the users imported above.
                        if(shouldImport(config.getWorkflow().getSubstitutions())) {
                            importSubstitutions.importConfiguration(
                                    config.getWorkflow().getSubstitutions(), importedUsers, importAudit);
                        }
                    }

                    List<UserSearchViewTable> importedViews = new ArrayList<>();
                    if(shouldImport(config.getViews())) {
                        // Private and public views are merged into one list. If the views node is
                        // selected but neither sub-node is, the importer is still called, with an
                        // empty list.
                        List<ConfigurationDtoView> allViews = new ArrayList<>();
                        if(shouldImport(config.getViews().getPrivateViews())) {
                            allViews.addAll(config.getViews().getPrivateViews().getOnlySelectedElements());
                        }

                        if(shouldImport(config.getViews().getPublicViews())) {
                            allViews.addAll(config.getViews().getPublicViews().getOnlySelectedElements());
                        }
                        // Users and groups are read again from the database here, not taken from
                        // the imported lists. Views therefore see both the existing entries and
                        // those imported earlier in this transaction.
                        importedViews = importViews.importConfiguration(allViews, importUsers.getUsersFromBase(),
                                importGroups.getGroupsFromBase(), importAudit);
                    }

                    // A second pass over users is needed because settings take document classes,
                    // links and views, and views exist only after the users were imported.
                    if(shouldImport(config.getUsers())) {
                        for (ConfigurationDtoUser user : config.getUsers().getOnlySelectedElements()) {
                            importUsers.importSettings(user, importedDocClasses, importedLinks, importedViews);
                        }
                    }

                    if(shouldImport(config.getCalendars())) {
                        importCalendars.importConfiguration(config.getCalendars(), importAudit);
                    }

                    if(shouldImport(config.getScheduledTasks())) {
                        importScheduledTasks.importConfiguration(config.getScheduledTasks().getOnlySelectedElements(), deactivateScheduledTasks, importAudit);
                    }

                    if(shouldImport(config.getFavourites())) {
                        configurationImporterFavourites.importConfig(config.getFavourites(), importAudit);
                    }

                    // Runs inside the same transaction. Its selection check and auditing are its
                    // own, and a plugin failure throws PluginsException, which skips dashboards,
                    // translations and password policies.
                    importPlugins(config);

                    if(shouldImport(config.getDashboards())) {
                        importDashboards.importConfiguration(config.getDashboards().getOnlySelectedElements(), importAudit);
                    }

                    if(shouldImport(config.getTranslations())) {
                        try {
                            // JsonProcessingException is wrapped in ServiceException so that it
                            // leaves the lambda like any other import failure.
                            importTranslations.importConfiguration(config.getTranslations().getOnlySelectedElements(), importAudit);
                        } catch (JsonProcessingException e) {
                            throw new ServiceException(e);
                        }
                    }
                    
                    // Policy definitions are imported before the global policy and before the
                    // assignments.
                    if(shouldImport(config.getPasswordPolicy())) {
                        if(shouldImport(config.getPasswordPolicy().getPasswordPoliciesDefinitions())) {
                            importPasswordPolicies.importConfiguration(config.getPasswordPolicy().getPasswordPoliciesDefinitions().getOnlySelectedElements(), importAudit);
                        }
                        
                        if(shouldImport(config.getPasswordPolicy().getGlobalPasswordPolicy())) {
                            importGlobalPasswordPolicies.importConfiguration(config.getPasswordPolicy().getGlobalPasswordPolicy().getOnlySelectedElements(), importAudit);
                        }
                        if(shouldImport(config.getPasswordPolicy().getAssignedPasswordProfiles())) {
                            importPasswordPolicyAssignments.importConfiguration(config.getPasswordPolicy().getAssignedPasswordProfiles().getOnlySelectedElements(), importAudit);
                        }
                    }
                });
                // Reached only when the transaction call returns normally. It logs the parameters
                // gathered by every module.
                auditSystemImport(systemConfigImportStartDate, true, importAudit.getParameters());
            } catch (Exception e) {
                // Logged with empty parameters, then rethrown so that
                // importConfigurationWithResults runs the user and group rollback.
                auditSystemImport(systemConfigImportStartDate, false, new HashMap<>());
                throw e;
            }
        }
    }
    
    /**
     * Goes through the plugins in the order given by sortPluginsByImportOrder. A plugin listed in
     * MigratedPlugin is skipped with a warning and gets no audit entry. The first failure stops
     * the loop and throws.
     */
    private void importPlugins(ConfigurationDtoRoot config) {
        if(shouldImport(config.getPlugins())) {
            List<PluginConfigurationDtoRoot> sortedPlugins =
                    pluginConfigurationService.sortPluginsByImportOrder(config.getPlugins().getOnlySelectedElements());

            List<String> importedPlugins = new LinkedList<>();
            for (PluginConfigurationDtoRoot plugin : sortedPlugins) {
                String pluginKey = plugin.getPluginId();
                if(MigratedPlugin.contains(pluginKey)) {
                    log.warn("The plugin {} is on the list of plugins migrated to the system. " +
                            "Skipping plugin configuration import from 'plugins' config tree node.", pluginKey);
                    continue;
                }
                if(shouldImport(plugin)) {
                    Date startImport = new Date();
                    try {
                        // A fresh audit object per plugin keeps each plugin's parameters in its
                        // own audit entry.
                        ConfigurationTransferAudit importPluginAudit = new ConfigurationTransferAudit();

                        pluginConfigurationService.importPluginConfiguration(plugin, importPluginAudit);
                        auditPluginImport(pluginKey, startImport, true, importPluginAudit.getParameters());
                        // Added only after a successful import and audit, so the failure message
                        // can tell finished plugins from pending ones.
                        importedPlugins.add(pluginKey);

                        log.trace("[CONFIG TRANSFER] Plugin {} imported", pluginKey);
                    } catch (Exception e) {
                        auditPluginImport(pluginKey, startImport, false, new HashMap<>());
                        String importedPluginsParam = String.join(", ", importedPlugins);
                        // Not imported means every sorted plugin other than the failing one and
                        // those already imported. Example: sorted A, B, C, D; A imported, B fails;
                        // the message gets 1 and "A", then B, then 2 and "C, D". A migrated plugin
                        // skipped earlier is never added to importedPlugins, so it also lands in
                        // this list.
                        List<String> notImportedPlugins = sortedPlugins.stream()
                                .filter(p -> !pluginKey.equals(p.getPluginId()) && !importedPlugins.contains(p.getPluginId()))
                                .map(PluginConfigurationDtoRoot::getPluginId)
                                .collect(Collectors.toList());
                        String notImportedPluginsParam = String.join(", ", notImportedPlugins);
                        String msg = messageHelper.getMessage(
                                "AUDIT_CONFIG_TRANSFER_IMPORT_PLUGINS_FAIL_MSG",
                                new Object[]{
                                        importedPlugins.size(), importedPluginsParam,
                                        pluginKey, notImportedPlugins.size(), notImportedPluginsParam
                                }
                        );
                        // Keeps the original exception as the cause, and the localized summary as
                        // the message.
                        throw new PluginsException(msg, e);
                    }
                }
            }
        }
    }

    /**
     * Undoes user and group changes by comparing the imported objects with the pre-import
     * snapshot. Users are matched by user name: an existing user is reset to their snapshot state,
     * and a new user is deactivated and then deleted. Group names from the snapshot decide whether
     * an imported group is restored or deleted.
     */
    private void rollbackUsersAndGroups(List<User> oldUsers, List<User> importedUsers, List<UserGroup> oldGroups, List<UserGroup> importedGroups) {
        List<String> oldGroupsNames = oldGroups.stream().map(UserGroup::getName).collect(Collectors.toList());
        importedUsers.forEach(u -> u.setPositions(null));

        for (User impUser : importedUsers) {
            Optional<User> oldUser = oldUsers.stream().filter(u -> u.getUserName().equals(impUser.getUserName())).findFirst();

            if (oldUser.isPresent()) {
                // Only the groups the import added are removed. Example: snapshot groups [G1],
                // imported [G1, G2]; removeAll leaves [G2], which is removed, and [G1] is re-added
                // below.
                List<String> importedUserGroups = impUser.getGroups().stream().map(UserGroup::getName).collect(Collectors.toList());
                List<String> oldUserGroups = oldUser.get().getGroups().stream().map(UserGroup::getName).collect(Collectors.toList());
                importedUserGroups.removeAll(oldUserGroups);
                userService.removeUserFromGroups(impUser.getUserName(), importedUserGroups);

                // Writes back the snapshot object read before the import, restoring that user's
                // pre-import data.
                userService.updateUser(oldUser.get());
                try {
                    userService.addUserToGroups(oldUser.get().getUserName(), oldUser.get().getGroups().stream().map(UserGroup::getName).collect(Collectors.toList()));
                } catch (UserNotFoundException | GroupNotFoundException e) {
                    log.error("rollback import Users And Groups error: ");
                    throw new IllegalArgumentException(e);
                }
            } else {
                userService.deactivateUser(impUser.getUserName());
                userService.deleteUser(impUser.getUserName());
            }
        }

        // Groups are handled after users. By the time a new group is deleted, existing users have
        // been taken out of it and new users are deleted.
        for (UserGroup impGroup : importedGroups) {
            if (oldGroupsNames.contains(impGroup.getName())) {
                try {
                    // findFirst always finds a match here because oldGroupsNames was built from
                    // the same oldGroups list.
                    UserGroup oldGroup = oldGroups.stream().filter(g -> g.getName().equals(impGroup.getName())).findFirst().get();
                    userService.updateGroup(oldGroup);
                } catch (GroupNotFoundException e) {
                    log.error("rollback import Users And Groups error: ");
                    throw new IllegalArgumentException(e);
                }
            } else {
                try {
                    userService.deleteGroup(impGroup.getName());
                } catch (GroupNotFoundException e) {
                    log.error("rollback import Users And Groups error: ");
                    throw new IllegalArgumentException(e);
                }
            }
        }
    }

    /**
     * Treats a null node as not selected, so callers can test optional nodes directly. A present
     * node still needs its metadata marked selected.
     */
    private boolean shouldImport(ConfigurationDtoConfigObject object) {
        return object != null && object.getMetadata().isSelected();
    }

    /**
     * Writes one audit entry for the whole import. The user name comes from the session, or the
     * unknown placeholder when no user is logged in.
     */
    private void auditSystemImport(Date started, boolean success, Map<String, Object> params) {
        ManualAuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_CONFIG_TRANSFER_IMPORT)
                .success(success)
                .params(params)
                .started(started)
                .stopped(new Date())
                .username(SessionUtils.getLoggedUserNameOrUnknown())
                .build()
                .log();
    }

    /**
     * Writes PLUGINID into the map it is given before logging, so the caller's map is changed.
     */
    private void auditPluginImport(String pluginId, Date started, boolean success, Map<String, Object> params) {
        params.put("PLUGINID", pluginId);

        ManualAuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_CONFIG_TRANSFER_IMPORT_PLUGINS)
                .success(success)
                .params(params)
                .started(started)
                .stopped(new Date())
                .username(SessionUtils.getLoggedUserNameOrUnknown())
                .build()
                .log();
    }

}
