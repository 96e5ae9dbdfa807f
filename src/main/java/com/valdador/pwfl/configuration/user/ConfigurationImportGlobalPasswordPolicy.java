/*
 * Sets the global password policy from transfer DTOs. Each DTO can name a built-in default
 * profile, as an enum constant name, and a user-defined profile, as a profile key. The user
 * profile is resolved against the profiles stored in the base. Whatever resolves is passed to the
 * password policy service and recorded in the audit. DTOs are applied one after another in list
 * order. An unknown enum name or profile key throws IllegalArgumentException, which, being
 * unchecked, rolls back the whole transaction.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGlobalPasswordPolicy;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportGlobalPasswordPolicy {

    @Autowired
    private PasswordPolicyService passwordPolicyService;

    @Transactional
    public void importConfiguration(List<ConfigurationDtoGlobalPasswordPolicy> globalPoliciesDto, ConfigurationTransferAudit importAudit) {
        if (CollectionUtils.isNotEmpty(globalPoliciesDto)) {
            for (ConfigurationDtoGlobalPasswordPolicy globalPolicyDto : globalPoliciesDto) {
                DefaultPasswordPolicyProfile defaultProfile = null;
                UserPasswordPolicyProfile userProfile = null;

                if (globalPolicyDto.getDefaultProfile() != null) {
                    // Enum.valueOf requires an exact constant name and throws
                    // IllegalArgumentException on any other text.
                    defaultProfile = DefaultPasswordPolicyProfile.valueOf(globalPolicyDto.getDefaultProfile());
                }

                if (globalPolicyDto.getUserProfileKey() != null) {
                    // All user profiles are reloaded for each DTO that carries a key, rather than
                    // once per call.
                    List<UserPasswordPolicyProfile> allUserProfiles = passwordPolicyService.findAllUserProfiles();
                    Optional<UserPasswordPolicyProfile> foundProfile = allUserProfiles.stream().filter(p -> p.getProfileKey().equals(globalPolicyDto.getUserProfileKey())).findFirst();

                    if (foundProfile.isPresent()) {
                        userProfile = foundProfile.get();
                    } else {
                        throw new IllegalArgumentException("User profile with key " + globalPolicyDto.getUserProfileKey() + " not found in base");
                    }
                }

                // A DTO with neither field set is skipped and not audited. With both set, both are
                // passed to the service in one call.
                if (defaultProfile != null || userProfile != null) {
                    passwordPolicyService.assignGlobalProfile(defaultProfile, userProfile);
                    // The audit name prefers the default profile: a DTO with both a default
                    // profile and a user key is audited under the default profile's name.
                    String profileName = defaultProfile != null ? defaultProfile.getProfile().getName() : userProfile.getProfileKey();

                    importAudit.addElement(ConfigurationTransferAudit.ElementType.PASSWORD_GLOBAL_POLICY, profileName);
                }
            }
        }
    }
}
