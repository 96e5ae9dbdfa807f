/*
 * Imports user groups and their rights from transfer DTOs in one Spring transaction. The groups
 * already in the base are loaded once, and each DTO is matched to a group by name. Unmatched
 * groups are created through UserService and audited. Every matched or created group is appended
 * to the caller's importedGroups list, and its rights are imported when the DTO marks them
 * selected. The checked group exceptions are rethrown as IllegalArgumentException, so any failure
 * rolls back the transaction.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.right.ConfigurationImportSystemRights;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportGroups {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportGroups.class);

    @Autowired
    private UserGroupFinder userGroupFinder;

    @Autowired
    private UserService userService;

    @Autowired
    private ConfigurationImportSystemRights importRights;

    @Transactional
    public void importConfiguration(List<ConfigurationDtoGroup> groupsDto, List<UserGroup> importedGroups, ConfigurationTransferAudit importAudit) {
        if (CollectionUtils.isNotEmpty(groupsDto)) {
            // Loaded only when there is something to import, and not refreshed, so a group created
            // earlier in this loop is not matched by a later DTO with the same name.
            List<UserGroup> groupsInBase = getGroupsFromBase();

            for (ConfigurationDtoGroup groupDto : groupsDto) {
                UserGroup group = ConfigurationDtoGroupConverter.convertToEntity(groupDto);

                Optional<UserGroup> groupInBase = groupsInBase.stream().filter(g -> g.getName().equals(group.getName())).findAny();
                if (groupInBase.isPresent()) {
                    // Overriding existing groups is disabled, so the update below never runs
                    groupDto.getMetadata().setCanBeOverride(false);
                    if (groupDto.getMetadata().isCanBeOverride()) {
                        groupInBase.get().setDescription(group.getDescription());

                        try {
                            userService.updateGroup(groupInBase.get());
                            log.trace("[CONFIG TRANSFER] Group {} updated", groupDto.getMetadata().getDisplayValue());

                        } catch (GroupNotFoundException e) {
                            // Wrapping the checked exception in an unchecked one makes Spring's
                            // default rule roll back the transaction.
                            throw new IllegalArgumentException(e);
                        }
                    }
                    // Rights are imported for existing groups too, even though the group itself is
                    // left unchanged.
                    importRights(groupDto);
                    importedGroups.add(groupInBase.get());
                } else {
                    try {
                        userService.createGroup(group);
                        log.trace("[CONFIG TRANSFER] Group {} created", groupDto.getMetadata().getDisplayValue());
                    } catch (GroupAlreadyExistException e) {
                        // A duplicate reported by the service ends the import the same way, with
                        // an unchecked exception and a rollback.
                        throw new IllegalArgumentException(e);
                    }
                    // The group is looked up again by name after creation, so the list holds the
                    // instance the service returns, not the converted one. Rights follow once the
                    // group is in place.
                    importedGroups.add(userService.getGroup(group.getName()));
                    importRights(groupDto);

                    importAudit.addElement(ConfigurationTransferAudit.ElementType.GROUPS, group.getName());
                }
            }
        }
    }

    /**
     * Public so other code can read every group through the same finder.
     */
    public List<UserGroup> getGroupsFromBase() {
        return userGroupFinder.getAll();
    }

    private void importRights(ConfigurationDtoGroup groupDto) {
        // Rights are imported only when present, non-empty and marked selected in their metadata.
        // Otherwise they are skipped silently.
        if (groupDto.getRights() != null && groupDto.getRights().getList().size() > 0 && groupDto.getRights().getMetadata().isSelected()) {
            importRights.importRights(groupDto.getRights().getList());
        }
    }
}
