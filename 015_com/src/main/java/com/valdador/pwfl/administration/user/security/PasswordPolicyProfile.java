/*
 * Carries a password policy profile between the persisted UserPasswordPolicyProfile entity and the
 * rest of the application. create copies an entity's settings in and adds a locale-translated
 * display name. toNewEntity and fillEntity copy the settings back onto an entity, and
 * getAuditParams flattens them for auditing. Profiles sort with default ones first, then by
 * ascending priority.
 */
package com.valdador.pwfl.administration.user.security;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

import org.springframework.context.i18n.LocaleContextHolder;

@Data
@Builder
public class PasswordPolicyProfile implements Comparable<PasswordPolicyProfile> {

    private Long id;
    /**
     * Set to false by create. compareTo unboxes it, so it must be non-null on both profiles being
     * compared.
     */
    private Boolean defaultProfile;
    private String name;
    private String profileKey;
    private Long changePasswordTime;
    private Long minPasswordLength;
    private Long maxPasswordLength;
    private Boolean requireVariableLetterSize;
    private Boolean requireNumbers;
    private Boolean requireSpecialCharacters;
    private Long numberOfRememberedBackPasswords;
    private Long blockAfterLoginAttempts;
    private Long unblockAfter;
    private Boolean sendUnblockingEmail;
    /**
     * Lower values sort earlier among profiles with the same defaultProfile flag. Must be non-null
     * when compareTo runs.
     */
    private Long priority;

    /**
     * The result is always marked non-default, so any default flag must be set on it separately.
     */
    public static PasswordPolicyProfile create(UserPasswordPolicyProfile userProfile) {
        return builder()
                .id(userProfile.getId())
                .defaultProfile(false)
                .name(PasswordPolicyProfile.getName(userProfile.getProfileKey()))
                .profileKey(userProfile.getProfileKey())
                .changePasswordTime(userProfile.getChangePasswordTime())
                .minPasswordLength(userProfile.getMinPasswordLength())
                .maxPasswordLength(userProfile.getMaxPasswordLength())
                .requireVariableLetterSize(userProfile.getRequireVariableLetterSize())
                .requireNumbers(userProfile.getRequireNumbers())
                .requireSpecialCharacters(userProfile.getRequireSpecialCharacters())
                .numberOfRememberedBackPasswords(userProfile.getNumberOfRememberedBackPasswords())
                .blockAfterLoginAttempts(userProfile.getBlockAfterLoginAttempts())
                .unblockAfter(userProfile.getUnblockAfter())
                .sendUnblockingEmail(userProfile.getSendUnblockingEmail())
                .priority(userProfile.getPriority())
                .build();
    }

    public static String getName(String profileKey) {
        // Uses the locale bound to the current thread by LocaleContextHolder and passes the key
        // itself as the fallback value, so a key without a translation is returned as-is.
        I18NCustom customTranslator = new I18NCustom(LocaleContextHolder.getLocale());
        return customTranslator.getStringOrDefault(profileKey, profileKey);
    }

    /**
     * Unlike fillEntity, this also copies id and priority. Neither name nor defaultProfile is
     * copied to the entity.
     */
    public UserPasswordPolicyProfile toNewEntity() {
        UserPasswordPolicyProfile profile = new UserPasswordPolicyProfile();
        profile.setId(id);
        profile.setPriority(priority);
        fillEntity(profile);
        return profile;
    }

    /**
     * Leaves the entity's id and priority untouched, so it can update an existing entity without
     * changing its identity or its sort position.
     */
    public void fillEntity(UserPasswordPolicyProfile profile) {
        profile.setChangePasswordTime(changePasswordTime);
        profile.setMaxPasswordLength(maxPasswordLength);
        profile.setMinPasswordLength(minPasswordLength);
        profile.setProfileKey(profileKey);
        profile.setRequireNumbers(requireNumbers);
        profile.setRequireSpecialCharacters(requireSpecialCharacters);
        profile.setRequireVariableLetterSize(requireVariableLetterSize);
        profile.setBlockAfterLoginAttempts(blockAfterLoginAttempts);
        profile.setUnblockAfter(unblockAfter);
        profile.setNumberOfRememberedBackPasswords(numberOfRememberedBackPasswords);
        profile.setSendUnblockingEmail(sendUnblockingEmail);
    }

    public Map<String, Object> getAuditParams() {
        // LinkedHashMap keeps the insertion order below in the audit output. Id, name,
        // defaultProfile and priority are left out.
        Map<String, Object> params = new LinkedHashMap<>();

        params.put("profileKey", profileKey);
        params.put("changePasswordTime", changePasswordTime);
        params.put("minPasswordLength", minPasswordLength);
        params.put("maxPasswordLength", maxPasswordLength);
        params.put("requireVariableLetterSize", requireVariableLetterSize);
        params.put("requireNumbers", requireNumbers);
        params.put("requireSpecialCharacters", requireSpecialCharacters);
        params.put("numberOfRememberedBackPasswords", numberOfRememberedBackPasswords);
        params.put("blockAfterLoginAttempts", blockAfterLoginAttempts);
        params.put("unblockAfter", unblockAfter);
        params.put("sendUnblockingEmail", sendUnblockingEmail);

        return params;
    }

    @Override
    public int compareTo(PasswordPolicyProfile toCompare) {
        // A default profile sorts before a non-default one regardless of priority. Unboxing throws
        // NullPointerException if either flag is null.
        if (defaultProfile && (toCompare.defaultProfile == false)) {
            return -1;
        } else if ((defaultProfile == false) && toCompare.defaultProfile) {
            return 1;
        }

        // Reached when both flags are equal, and orders by ascending priority. For example,
        // priorities 3 and 1 give a positive result, so the profile with priority 1 comes first.
        return Long.compare(this.priority, toCompare.priority);
    }
}
