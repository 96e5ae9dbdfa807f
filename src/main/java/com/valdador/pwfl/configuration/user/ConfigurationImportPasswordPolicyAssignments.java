/*
 * Assigns user-defined password profiles to groups from transfer DTOs in one Spring transaction.
 * All profiles and all groups are read once per call. Each DTO is resolved by profile key and
 * group name, then assigned through the service using the group's object id and the profile's id.
 * The profiles and groups must already exist in the base when this runs. If either is missing, an
 * IllegalArgumentException stops the import and rolls back the assignments already made.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoPasswordPolicyAssignment;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportPasswordPolicyAssignments {

    @Autowired
    private PasswordPolicyService passwordPolicyService;

    @Autowired
    private UserGroupFinder userGroupFinder;

    @Transactional
    public void importConfiguration(List<ConfigurationDtoPasswordPolicyAssignment> assignmentsDto, ConfigurationTransferAudit importAudit) {
        if (CollectionUtils.isNotEmpty(assignmentsDto)) {
            // Both lookups are loaded once and reused for every assignment DTO.
            List<UserPasswordPolicyProfile> allUserProfiles = passwordPolicyService.findAllUserProfiles();
            List<UserGroup> allGroups = userGroupFinder.getAll();

            for (ConfigurationDtoPasswordPolicyAssignment assignmentDto : assignmentsDto) {
                Optional<UserPasswordPolicyProfile> foundProfile = allUserProfiles.stream().filter(p -> p.getProfileKey().equals(assignmentDto.getUserProfileKey())).findFirst();
                Optional<UserGroup> foundGroup = allGroups.stream().filter(g -> g.getName().equals(assignmentDto.getGroupName())).findFirst();

                if (foundProfile.isPresent() && foundGroup.isPresent()) {
                    // The service takes database identifiers, so the names from the DTO are
                    // resolved to the group object id and the profile id first.
                    passwordPolicyService.assignUserProfileForGroup(foundGroup.get().getObjectId(), foundProfile.get().getId());

                    // The audit label joins key and group with a hyphen: key "strict" and group
                    // "Admins" give "strict-Admins".
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.ASSIGNED_PASSWORD_PROFILES, assignmentDto.getUserProfileKey() + "-" + assignmentDto.getGroupName());
                } else {
                    // One message covers both cases, so it does not say whether the profile, the
                    // group or both were missing.
                    throw new IllegalArgumentException(String.format("Profile %s or group %s not exist in imported database", assignmentDto.getUserProfileKey(), assignmentDto.getGroupName()));
                }
            }
        }
    }
}
