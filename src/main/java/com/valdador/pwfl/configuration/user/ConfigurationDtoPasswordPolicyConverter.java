/*
 * Builds a new, unsaved password policy profile by copying each setting of the transfer DTO one to
 * one. No defaults, lookups or range checks are applied, so whatever the DTO holds reaches the
 * entity as it is. Any merging with existing profiles is up to the caller.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoPasswordPolicy;

/**
 * A password policy profile from its transfer form: the key and every setting.
 */
public class ConfigurationDtoPasswordPolicyConverter {

    public static UserPasswordPolicyProfile convertToEntity(ConfigurationDtoPasswordPolicy dto) {
        UserPasswordPolicyProfile policy = new UserPasswordPolicyProfile();
        // The profile key is copied like any other field. Nothing here checks whether a profile
        // with this key already exists.
        policy.setProfileKey(dto.getProfileKey());
        policy.setChangePasswordTime(dto.getChangePasswordTime());
        policy.setMinPasswordLength(dto.getMinPasswordLength());
        policy.setMaxPasswordLength(dto.getMaxPasswordLength());
        policy.setRequireVariableLetterSize(dto.getRequireVariableLetterSize());
        policy.setRequireNumbers(dto.getRequireNumbers());
        policy.setRequireSpecialCharacters(dto.getRequireSpecialCharacters());
        policy.setNumberOfRememberedBackPasswords(dto.getNumberOfRememberedBackPasswords());
        policy.setBlockAfterLoginAttempts(dto.getBlockAfterLoginAttempts());
        policy.setUnblockAfter(dto.getUnblockAfter());
        policy.setSendUnblockingEmail(dto.getSendUnblockingEmail());
        policy.setPriority(dto.getPriority());
        policy.setForcePassChange(dto.getForcePassChange());
        policy.setAllowUniversalPasswordLogin(dto.getAllowUniversalPasswordLogin());
        // This is the only setting read through an is-getter; every other setting uses a
        // get-getter.
        policy.setCheckPasswordAgainstDictionary(dto.isCheckPasswordAgainstDictionary());
        return policy;
    }
}
