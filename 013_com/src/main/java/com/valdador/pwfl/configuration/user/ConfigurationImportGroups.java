/*
 * Imports user groups from configuration DTOs, matching them by name against the groups already
 * stored. New groups are created through UserService, read back by name, and have their rights
 * imported through ConfigurationImportSystemRights. Each handled group, new or existing, is
 * appended to the caller's importedGroups list, and only created groups are recorded in the import
 * audit.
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

    /**
     * Runs in one Spring transaction. The checked group exceptions are rethrown as
     * IllegalArgumentException, a runtime exception, so Spring's default rule rolls back
     * everything written in this call. Null or empty input does nothing and leaves importedGroups
     * unchanged.
     */
    @Transactional
    public void importConfiguration(List<ConfigurationDtoGroup> groupsDto, List<UserGroup> importedGroups, ConfigurationTransferAudit importAudit) {
        if (CollectionUtils.isNotEmpty(groupsDto)) {
            // Stored groups are read once before the loop and matched by exact, case-sensitive
            // name.
            List<UserGroup> groupsInBase = getGroupsFromBase();
            for (ConfigurationDtoGroup groupDto : groupsDto) {
                UserGroup group = ConfigurationDtoGroupConverter.convertToEntity(groupDto);
                Optional<UserGroup> groupInBase = groupsInBase.stream().filter(g -> g.getName().equals(group.getName())).findAny();
                if (groupInBase.isPresent()) {
                    groupDto.getMetadata().setCanBeOverride(false);
                    if (groupDto.getMetadata().isCanBeOverride()) {
                        groupInBase.get().setDescription(group.getDescription());
                        try {
                            userService.updateGroup(groupInBase.get());
                            log.trace("[CONFIG TRANSFER] Group {} updated", groupDto.getMetadata().getDisplayValue());
                        } catch (GroupNotFoundException e) {
                            throw new IllegalArgumentException(e);
                        }
                        importRights(groupDto);
                    }
                    // An existing group is passed on to the caller but gets no audit entry.
                    importedGroups.add(groupInBase.get());
                } else {
                    try {
                        userService.createGroup(group);
                        log.trace("[CONFIG TRANSFER] Group {} created", groupDto.getMetadata().getDisplayValue());
                    } catch (GroupAlreadyExistException e) {
                        throw new IllegalArgumentException(e);
                    }
                    // The group is read back by name, so the caller gets the instance returned by
                    // UserService rather than the entity converted from the DTO.
                    importedGroups.add(userService.getGroup(group.getName()));

                    importRights(groupDto);

                    importAudit.addElement(ConfigurationTransferAudit.ElementType.GROUPS, group.getName());
                }
            }
        }
    }

    public List<UserGroup> getGroupsFromBase() {
        return userGroupFinder.getAll();
    }

    /**
     * Rights are imported only when the rights list is present, non-empty and selected in its
     * metadata; otherwise the group is kept without rights.
     */
    private void importRights(ConfigurationDtoGroup groupDto) {
        if (groupDto.getRights() != null && groupDto.getRights().getList().size() > 0 && groupDto.getRights().getMetadata().isSelected()) {
            importRights.importRights(groupDto.getRights().getList());
        }
    }

}
