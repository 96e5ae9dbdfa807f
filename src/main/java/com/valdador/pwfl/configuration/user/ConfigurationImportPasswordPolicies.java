/*
 * Imports user-defined password policy profiles from transfer DTOs in one Spring transaction. The
 * stored profiles are loaded once, and each DTO is converted and matched on profile key. Unmatched
 * profiles are created through the password policy service and audited by key. Matched profiles
 * are neither created nor audited. updatePolicyFields copies the setting fields of a converted
 * profile onto a stored one, leaving its key and identity untouched.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoPasswordPolicy;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportPasswordPolicies {

    @Autowired
    private PasswordPolicyService passwordPolicyService;

    @Transactional
    public void importConfiguration(List<ConfigurationDtoPasswordPolicy> passwordPoliciesDto, ConfigurationTransferAudit importAudit) {
        if (CollectionUtils.isNotEmpty(passwordPoliciesDto)) {
            // Loaded once before the loop, so two DTOs with the same key would both be created.
            List<UserPasswordPolicyProfile> passwordPoliciesInBase = passwordPolicyService.findAllUserProfiles();

            for (ConfigurationDtoPasswordPolicy policyDto : passwordPoliciesDto) {
                // Matching uses the converted entity's key, so conversion comes before the lookup.
                UserPasswordPolicyProfile policy = ConfigurationDtoPasswordPolicyConverter.convertToEntity(policyDto);
                // Keys are compared with String.equals, so "Strict" and "strict" count as
                // different profiles.
                Optional<UserPasswordPolicyProfile> policyInBase = passwordPoliciesInBase.stream().filter(p -> p.getProfileKey().equals(policy.getProfileKey())).findAny();
                if (policyInBase.isPresent()) {
                    // Overriding existing policies is disabled, so the update below never runs
                    policyDto.getMetadata().setCanBeOverride(false);
                    if (policyDto.getMetadata().isCanBeOverride()) {
                        UserPasswordPolicyProfile existingPolicy = policyInBase.get();
                        updatePolicyFields(existingPolicy, policy);
                        passwordPolicyService.update(existingPolicy);
                    }
                } else {
                    // Only created profiles are audited, so the audit shows what this import
                    // added, not what it matched.
                    passwordPolicyService.create(policy);

                    importAudit.addElement(ConfigurationTransferAudit.ElementType.PASSWORD_POLICIES, policy.getProfileKey());
                }
            }
        }
    }

    /**
     * Copies fourteen policy settings from the new profile onto the stored one. The profile key,
     * which the import uses for matching, is never copied, so the stored row keeps its identity.
     * It is called only from the override branch above.
     */
    private void updatePolicyFields(UserPasswordPolicyProfile existingPolicy, UserPasswordPolicyProfile newPolicy) {
        existingPolicy.setChangePasswordTime(newPolicy.getChangePasswordTime());
        existingPolicy.setMinPasswordLength(newPolicy.getMinPasswordLength());
        existingPolicy.setMaxPasswordLength(newPolicy.getMaxPasswordLength());
        existingPolicy.setRequireVariableLetterSize(newPolicy.getRequireVariableLetterSize());
        existingPolicy.setRequireNumbers(newPolicy.getRequireNumbers());
        existingPolicy.setRequireSpecialCharacters(newPolicy.getRequireSpecialCharacters());
        existingPolicy.setNumberOfRememberedBackPasswords(newPolicy.getNumberOfRememberedBackPasswords());
        existingPolicy.setBlockAfterLoginAttempts(newPolicy.getBlockAfterLoginAttempts());
        existingPolicy.setUnblockAfter(newPolicy.getUnblockAfter());
        existingPolicy.setSendUnblockingEmail(newPolicy.getSendUnblockingEmail());
        existingPolicy.setPriority(newPolicy.getPriority());
        existingPolicy.setForcePassChange(newPolicy.getForcePassChange());
        existingPolicy.setAllowUniversalPasswordLogin(newPolicy.getAllowUniversalPasswordLogin());
        existingPolicy.setCheckPasswordAgainstDictionary(newPolicy.isCheckPasswordAgainstDictionary());
    }

}
