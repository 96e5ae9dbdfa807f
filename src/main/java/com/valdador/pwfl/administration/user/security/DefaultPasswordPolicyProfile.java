/*
 * Defines three built-in password policy profiles that differ in minimum length, required
 * character classes and priority value. Each constant wraps one profile built at class
 * initialisation, marked as a default and keyed by the constant's name. Each getProfile call sets
 * that profile's id from the constant's position and its localised display name, then returns the
 * same shared object rather than a copy.
 */
package com.valdador.pwfl.administration.user.security;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Arrays;

public enum DefaultPasswordPolicyProfile {
    BASIC(
            PasswordPolicyProfile.builder()
                    .changePasswordTime(30L)
                    .minPasswordLength(6L)
                    .maxPasswordLength(20L)
                    .requireVariableLetterSize(false)
                    .requireNumbers(false)
                    .requireSpecialCharacters(false)
                    .numberOfRememberedBackPasswords(1L)
                    .sendUnblockingEmail(false)
                    .priority(2L)
                    .build()

    ),

    INCREASED(
            PasswordPolicyProfile.builder()
                    .changePasswordTime(30L)
                    .minPasswordLength(8L)
                    .maxPasswordLength(20L)
                    .requireVariableLetterSize(false)
                    .requireNumbers(false)
                    .requireSpecialCharacters(false)
                    .numberOfRememberedBackPasswords(1L)
                    .sendUnblockingEmail(false)
                    .priority(1L)
                    .build()
    ),

    HIGH(
            PasswordPolicyProfile.builder()
                    .changePasswordTime(30L)
                    .minPasswordLength(8L)
                    .maxPasswordLength(20L)
                    .requireVariableLetterSize(true)
                    .requireNumbers(true)
                    .requireSpecialCharacters(true)
                    .numberOfRememberedBackPasswords(1L)
                    .sendUnblockingEmail(false)
                    .priority(0L)
                    .build()
    );

    /**
     * One instance per constant, shared by all callers, so changes made to a returned profile stay
     * for later calls.
     */
    private PasswordPolicyProfile profile;

    DefaultPasswordPolicyProfile(PasswordPolicyProfile profile) {
        // Runs once per constant when the enum is first initialised.
        profile.setDefaultProfile(true);
        profile.setProfileKey(this.name());
        this.profile = profile;
    }

    public PasswordPolicyProfile getProfile() {
        String profileKey = profile.getProfileKey();
        profile.setId(generateId());
        // The message key is built from the constant name, and the profile key is passed as the
        // argument, so HIGH looks up password.profile.HIGH with argument HIGH.
        profile.setName(MessageHelper.getMessage("password.profile." + name(), new Object[]{profileKey}));
        return profile;
    }


    // Id is the ordinal position of the constant among all values
    private Long generateId() {
        // With the current order BASIC gets 0, INCREASED 1 and HIGH 2, so reordering or inserting
        // constants changes the ids returned.
        return Long.valueOf(Arrays.asList(values()).indexOf(this));
    }
}
